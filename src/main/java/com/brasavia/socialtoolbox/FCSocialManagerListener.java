package com.brasavia.socialtoolbox;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives results of Facebook and Twitter queries. For likes and comments, url tells which shop
 * content the result belongs to.
 */
public interface FCSocialManagerListener {

	// return a fan count for current facebook page
	public void facebookFanCount(int fanCount);

	// return a follower count for current twitter account
	public void twitterFollowerCount(int followerCount);

	// return true if current facebook uid is a fan of page accountName
	public void isFacebookFan(boolean isFan, String accountName);

	// return true if current twitter account is following accountName
	public void isFollowingTwitter(boolean following);

	// return true if a shop content is liked
	public void facebookLikesItem(String url, boolean found);

	// no more loader
	public void closeLoader();

	// update statusbar
	public void updateStatus();

	// Get like count
	public void facebookLikeCount(String url, int likeCount);

	// Get comment count
	public void facebookCommentCount(String url, int commentCount);

	// Get comments
	public void facebookComments(String url, ArrayList<HashMap<String, String>> comments);
}
