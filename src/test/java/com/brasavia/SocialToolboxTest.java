/*
 * Exercises the social features against the StandIn server, which answers the Facebook and Twitter
 * calls and records every request it gets. A test launches into app, opens a module from its
 * mosaic tile, opens the social toolbox from one of the module's buttons and taps menu rows by
 * title. It then checks through requested that the expected HTTP call went out. StandIn.runUntil
 * waits while running the main looper; waitOffLooper waits in real time without it, so results
 * that background threads post stay queued and the test sees the state before they land.
 * runDrawing draws the window on each step so that view animations move forward.
 */
package com.brasavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavia.cauet.R;
import com.brasavia.modules.views.FCModuleView;
import com.brasavia.socialtoolbox.FCSocialCommentCellView;
import com.brasavia.socialtoolbox.FCSocialManager;
import com.brasavia.socialtoolbox.FCSocialToolboxController.FCSocialMenuAction;
import com.brasavia.socialtoolbox.FCSocialToolboxView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Job 13 and the social parts of 6, 8, 9 and 14: the toolbox, credits and counts against the Facebook and Twitter stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SocialToolboxTest {
	/**
	 * Set by launch and read by every helper that needs the activity, so each test calls launch
	 * first.
	 */
	ActivityController<FCMainActivity> app;

	@Before
	public void setUp() throws Exception {
		StandIn.startServer("stubs/data");
		// The request log starts empty, so requested sees only what the test itself causes.
		StandIn.get("/_reset");
	}

	void launch(String device) throws Exception {
		app = StandIn.launch(device);
		// The test stops at once if the app never reaches the mosaic.
		assertTrue(FCMainActivityTest.runToMosaic(app));
	}

	@After
	public void tearDown() {
		StandIn.close();
	}

	/** Taps the mosaic tile of the given class and waits for its module. */
	FCModuleView open(String tile) {
		FCMosaicScrollContentView mosaic = FCMainActivityTest.mosaic(app);
		View[] button = { null };
		// The tile is searched for on every step because tiles pop in over time; if several
		// children have that class name, the last one wins.
		assertTrue(tile, StandIn.runUntil(() -> { // once it has popped in
			for (int i = 0; i < mosaic.getChildCount(); i++)
				if (mosaic.getChildAt(i).getClass().getSimpleName().equals(tile))
					button[0] = mosaic.getChildAt(i);
			return button[0] != null;
		}, 15000));
		StandIn.framesAtVsync();
		button[0].performClick();
		assertTrue(StandIn.runUntil(() -> FCFoloBoxController.instance.moduleView != null, 5000));
		// Another 2500 ms pass after moduleView appears, so the module has slid in before the test
		// uses it.
		StandIn.runUntil(() -> false, 2500);
		return FCFoloBoxController.instance.moduleView;
	}

	/** Taps the view and waits for the toolbox it opens. */
	FCSocialToolboxView openToolbox(View button) {
		button.performClick();
		assertTrue(StandIn.runUntil(() -> FCFoloBoxController.instance.moduleView.toolboxView != null, 3000));
		// Another 500 ms let the toolbox finish opening before its rows are read.
		StandIn.runUntil(() -> false, 500);
		return FCFoloBoxController.instance.moduleView.toolboxView;
	}

	/** Waits for the menu row of that title and taps it as the user does. */
	void tapRow(FCSocialToolboxView toolbox, String title) {
		ListView menu = toolbox.menuTable;
		int[] row = { -1 };
		assertTrue(title, StandIn.runUntil(() -> {
			// Only visible rows are children, so child index i maps to the adapter item at
			// getFirstVisiblePosition() + i; if several rows have that title, the last one wins.
			for (int i = 0; i < menu.getChildCount(); i++)
				if (((FCSocialMenuAction) menu.getAdapter().getItem(menu.getFirstVisiblePosition() + i)).title.equals(title))
					row[0] = i;
			return row[0] >= 0;
		}, 15000));
		// The click carries the row's absolute position, as a user's tap would, and an id of 0.
		menu.performItemClick(menu.getChildAt(row[0]), menu.getFirstVisiblePosition() + row[0], 0);
	}

	/** Whether the stand-in server was asked that, with that text in its query or body. */
	static boolean requested(String method, String path, String text) {
		try {
			// The log text is split between objects on "},{", so method, path and text must all
			// appear in one piece, that is, in one request; for example, a piece with
			// "method":"POST", "path":"/111_222/likes" and the access token matches the like
			// check.
			for (String r : StandIn.get("/_requests").split("\\},\\{"))
				if (r.contains("\"method\":\"" + method + "\"") && r.contains("\"path\":\"" + path + "\"") && r.contains(text))
					return true;
		} catch (IOException e) {
		}
		// A log that cannot be read counts as no matching request.
		return false;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static Intent nextStarted(String action) {
		Intent[] found = { null };
		StandIn.runUntil(() -> {
			// getNextStartedActivity removes the intent it returns, so intents with other actions
			// are dropped during the search; null comes back if nothing matches within 5000 ms.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && action.equals(next.getAction()))
				found[0] = next;
			return found[0] != null;
		}, 5000);
		return found[0];
	}

	/** Waits in real time without running the main looper, so that what the app's threads post to it stays queued. */
	static boolean waitOffLooper(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// The condition is polled every 20 ms on the test thread, and false comes back once the
		// deadline has passed.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}

	/** Lets time pass while the display draws the window's frames, which is what runs view animations. */
	boolean runDrawing(BooleanSupplier condition, long timeoutMs) {
		View root = app.get().getWindow().getDecorView();
		// The attach info is a private framework field reached by reflection; its mDrawingTime is
		// the drawing time that running view animations read during a draw.
		Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
		// The window is drawn into an offscreen bitmap of its own size, so it must already have
		// been laid out with a non-zero size.
		Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		return StandIn.runUntil(() -> {
			// Each step sets the drawing time to the current uptime before drawing, so every frame
			// moves the animations up to the clock.
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			root.draw(canvas);
			return condition.getAsBoolean();
		}, timeoutMs);
	}

	/** Fills the composer the row opened and taps its Send button. */
	void composeAndSend(FCSocialToolboxView toolbox, String shot) throws IOException {
		View composer = toolbox.findViewById(R.id.socialadditionnalcommentview);
		// The composer appears through a view animation, hence runDrawing rather than a plain
		// wait.
		assertTrue(runDrawing(() -> composer.getVisibility() == View.VISIBLE, 5000));
		// 600 more ms of frames let the composer settle before the screenshot is taken.
		runDrawing(() -> false, 600);
		StandIn.screenshot(app.get(), shot);
		composer.findViewById(R.id.social_addcomment_send).performClick();
	}

	@Test
	public void aNewsItemIsLikedSharedAndCommentedOnFacebook() throws Exception {
		launch(StandIn.PHONE);
		FCModuleView news = open("FCMosaicBtnNews");
		// The first row's cell is the item whose counts and calls the rest of the test checks.
		View cell = ((ListView) news.findViewById(R.id.itemlist_table)).getChildAt(0);
		// The counts of the first item (111_222): 12 likes by others, one comment.
		assertTrue(StandIn.runUntil(() -> text(cell, R.id.news_like_count).equals("12") && text(cell, R.id.news_comment_count).equals("1"), 10000));

		FCSocialToolboxView toolbox = openToolbox(cell.findViewById(R.id.news_social_animation));
		tapRow(toolbox, "Like");
		// The like goes out as a POST on the item's likes path and carries the access token.
		assertTrue(StandIn.runUntil(() -> requested("POST", "/111_222/likes", "access_token=STAND_IN_ACCESS_TOKEN"), 5000));
		// After a like, the same menu offers Unlike, which sends a DELETE on the same likes path.
		tapRow(toolbox, "Unlike");
		StandIn.screenshot(app.get(), "target/social-facebook.png");
		assertTrue(StandIn.runUntil(() -> requested("DELETE", "/111_222/likes", "STAND_IN_ACCESS_TOKEN"), 5000));

		tapRow(toolbox, "Share this news on Facebook");
		composeAndSend(toolbox, "target/social-facebook-share.png");
		// The share posts to /me/feed, with the item's post link URL-encoded in the body.
		assertTrue(StandIn.runUntil(() -> requested("POST", "/me/feed", "link=http%3A%2F%2Fwww.facebook.com%2F111%2Fposts%2F222"), 5000));

		// The fan row of an item that is not the profile opens the artist's page.
		tapRow(toolbox, "Become a fan");
		assertEquals("http://www.facebook.com/standinartist", nextStarted(Intent.ACTION_VIEW).getDataString());

		toolbox.menuComment.performClick();
		ListView comments = toolbox.commentTable;
		// Opening the comment list shows the one served comment.
		assertTrue(StandIn.runUntil(() -> comments.getChildCount() == 1, 5000));
		assertEquals("Great song, I love it!", text(comments.getChildAt(0), R.id.socialcommententrymsg));
		toolbox.commentEdit.setText("See you at the Olympia!");
		// The log is cleared before sending, so the GET on comments awaited next is the reload
		// that follows the post.
		StandIn.get("/_reset");
		toolbox.commentSend.performClick();
		// The comments read again after the post reach the list only on the UI thread, together
		// with the notice the ListView needs.
		assertTrue(waitOffLooper(() -> requested("GET", "/111_222/comments", "offset="), 5000));
		// One more second off the looper gives the reload time to finish in the background.
		Thread.sleep(1000);
		// The adapter still holds one comment, which shows that the reloaded list has not reached
		// it while the main looper was idle.
		assertEquals(1, comments.getAdapter().getCount());
		// Running the looper delivers the reloaded list, and both comments then show.
		assertTrue(StandIn.runUntil(() -> comments.getChildCount() == 2, 5000));
		// The posted comment is form-encoded, with spaces as + and ! as %21.
		assertTrue(requested("POST", "/111_222/comments", "message=See+you+at+the+Olympia%21"));
		// Newest first, with the author's name looked up.
		assertTrue(StandIn.runUntil(() -> text(comments.getChildAt(0), R.id.socialcommententryelapsed).startsWith("Stand-in User, "), 5000));
		assertEquals("See you at the Olympia!", text(comments.getChildAt(0), R.id.socialcommententrymsg));
		// and the authors' pictures.
		assertTrue(StandIn.runUntil(() -> comments.getChildCount() == 2 && comments.getChildAt(0).findViewById(R.id.socialcommententrypic).getVisibility() == View.VISIBLE
				&& comments.getChildAt(1).findViewById(R.id.socialcommententrypic).getVisibility() == View.VISIBLE, 5000));
		StandIn.screenshot(app.get(), "target/social-comments.png");

		// A comment row bound to another comment while the name of its earlier one is looked up, as
		// the list does with the rows it reuses, keeps the name of the comment it shows, and the
		// earlier comment gets its own.
		FCSocialCommentCellView row = (FCSocialCommentCellView) app.get().getLayoutInflater().inflate(R.layout.fcsocialcommentcell, null);
		((ViewGroup) app.get().findViewById(android.R.id.content)).addView(row);
		// The second comment is copied with its name cleared, so binding the copy makes the row
		// look up its author again.
		HashMap<String, String> unnamed = new HashMap<>((HashMap<String, String>) comments.getAdapter().getItem(1));
		unnamed.put("user_name", "");
		// The log is cleared so that the lookup awaited next is the one this binding makes.
		StandIn.get("/_reset");
		row.setViewData(unnamed);
		// The lookup has gone out, but its answer stays queued off the looper while the row is
		// bound again.
		assertTrue(waitOffLooper(() -> requested("GET", "/100002", ""), 5000));
		Thread.sleep(1000);
		// The row is rebound to the newest comment, as the list does with a row it reuses.
		row.setViewData((HashMap<String, String>) comments.getAdapter().getItem(0));
		StandIn.runUntil(() -> false, 1000);
		// The row must keep the name of the comment it now shows; the assertion message prints the
		// text it found.
		assertTrue(text(row, R.id.socialcommententryelapsed), text(row, R.id.socialcommententryelapsed).startsWith("Stand-in User, "));
		// The late answer went to the copied map, whose user_name is now filled in.
		assertEquals("Marie Martin", unnamed.get("user_name"));
	}

	@Test
	public void aCommentSentWhileALikeAsksForThePublishPermissionIsPostedToo() throws Exception {
		launch(StandIn.PHONE);
		FCModuleView news = open("FCMosaicBtnNews");
		View cell = ((ListView) news.findViewById(R.id.itemlist_table)).getChildAt(0);
		FCSocialToolboxView toolbox = openToolbox(cell.findViewById(R.id.news_social_animation));
		// Opening the toolbox signs in without the publish permission.
		assertTrue(StandIn.runUntil(() -> FCSocialManager.instance.facebookSession != null && FCSocialManager.instance.facebookSession.isOpened(), 5000));
		tapRow(toolbox, "Like");
		toolbox.menuComment.performClick();
		toolbox.commentEdit.setText("Me too!");
		toolbox.commentSend.performClick();
		// The like's login runs up to its request for the permission, and the comment is taken on
		// while that request is under way.
		Looper main = Looper.getMainLooper();
		// runOneTask runs the main looper's tasks one at a time, so the like's login advances only
		// until the session holds publish_stream and the rest of the queue waits.
		assertTrue(waitOffLooper(() -> {
			shadowOf(main).runOneTask();
			return FCSocialManager.instance.facebookSession.getPermissions().contains("publish_stream");
		}, 5000));
		// One more second off the looper lets background work go on with the comment that was
		// taken in meanwhile.
		Thread.sleep(1000);
		// Both the like and the comment must reach the server.
		assertTrue(StandIn.runUntil(() -> requested("POST", "/111_222/likes", "STAND_IN_ACCESS_TOKEN") && requested("POST", "/111_222/comments", "message=Me+too%21"), 10000));
	}

	@Test
	public void aFacebookShareThatFailsLeavesTheLoginFree() throws Exception {
		launch(StandIn.PHONE);
		FCModuleView news = open("FCMosaicBtnNews");
		View cell = ((ListView) news.findViewById(R.id.itemlist_table)).getChildAt(0);
		FCSocialToolboxView toolbox = openToolbox(cell.findViewById(R.id.news_social_animation));
		tapRow(toolbox, "Share this news on Facebook");
		View composer = toolbox.findViewById(R.id.socialadditionnalcommentview);
		assertTrue(runDrawing(() -> composer.getVisibility() == View.VISIBLE, 5000));
		// The server is stopped only once the composer is up, so that only the send fails.
		StandIn.stopServer();
		composer.findViewById(R.id.social_addcomment_send).performClick();
		// The failed share shows up as a dialog.
		assertTrue(StandIn.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		// No login is under way once the share has failed, so a later one can start.
		assertFalse((Boolean) ReflectionHelpers.getField(FCSocialManager.instance, "facebookConnecting"));
	}

	@Test
	public void aTwitterPhotoIsTweetedWithItsPictureAndRetweetedAfterSigningIn() throws Exception {
		launch(StandIn.PHONE);
		FCModuleView album = open("FCMosaicBtnPhoto");
		app.get().onBackPressed(); // closes the first-visit tutorial
		ViewGroup albums = (ViewGroup) album.findViewById(R.id.album_albumscrolllistcontent);
		albums.getChildAt(1).performClick(); // "Backstage", from Twitter
		GridView grid = (GridView) album.findViewById(R.id.album_picturegrid);
		// The Twitter album holds three pictures, all of them grid children.
		assertTrue(StandIn.runUntil(() -> grid.getChildCount() == 3, 5000));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// The tapped picture's data link is ready once its socialSource reads 2.
		assertTrue(StandIn.runUntil(() -> album.getDataLink() != null && album.getDataLink().socialSource == 2, 5000));

		FCSocialToolboxView toolbox = openToolbox(album.findViewById(R.id.album_socialanim));
		tapRow(toolbox, "Connect with Twitter");
		// Connect with Twitter goes through the sign-in flow that StandIn.twitterSignIn completes.
		assertTrue(StandIn.twitterSignIn(app, 10000));
		tapRow(toolbox, "Retweet");
		// The log is JSON text, so the quote before the oauth_token value in the OAuth header
		// appears escaped, and the match includes that backslash.
		assertTrue(StandIn.runUntil(() -> requested("POST", "/1.1/statuses/retweet/333444601.json", "oauth_token=\\\"900001-access-"), 10000));
		StandIn.screenshot(app.get(), "target/social-twitter.png");

		tapRow(toolbox, "Tweet");
		composeAndSend(toolbox, "target/social-twitter-tweet.png");
		// With the picture in the album's cache, the tweet goes to update_with_media.json with the
		// text and the tweet's link.
		assertTrue(StandIn.runUntil(() -> requested("POST", "/1.1/statuses/update_with_media.json", "A photo of @standinartist: http://twitter.com/standinartist/status/333444601"), 10000));

		// Once the picture is no longer in the album's cache, the photo is tweeted without it.
		assertTrue(album.getDataLink().pictureFile(2).delete());
		tapRow(toolbox, "Tweet");
		composeAndSend(toolbox, "target/social-twitter-tweet-nopicture.png");
		// Once the cached picture is gone, the same Tweet row posts to update.json instead, with
		// the status URL-encoded.
		assertTrue(StandIn.runUntil(() -> requested("POST", "/1.1/statuses/update.json", "status=A%20photo%20of%20%40standinartist"), 10000));
	}

	@Test
	public void followingThenUnfollowingChangesWhatTheProfileShows() throws Exception {
		launch(StandIn.PHONE);
		FCModuleView profile = open("FCMosaicBtnProfile");
		// Opening the profile asks for the follow state, which signs in to Twitter first.
		assertTrue(StandIn.twitterSignIn(app, 10000));
		// The profile shows Follow and the shortened follower count once the follow state has been
		// fetched.
		assertTrue(StandIn.runUntil(() -> text(profile, R.id.twitteraction).equals("Follow") && text(profile, R.id.twittercount).equals("1.5K"), 10000));
		// The Facebook count and action are checked only after the Twitter ones have settled.
		assertEquals("2K", text(profile, R.id.facebookcount));
		assertEquals("Become a fan", text(profile, R.id.facebookaction));

		profile.findViewById(R.id.twitter_follow_button).performClick();
		assertTrue(StandIn.runUntil(() -> text(profile, R.id.twitteraction).equals("Unfollow"), 5000));
		// Following posts to friendships/create with the artist's user id, and the button then
		// reads Unfollow.
		assertTrue(requested("POST", "/1.1/friendships/create.json", "user_id=123456789"));
		StandIn.screenshot(app.get(), "target/social-profile.png");
		profile.findViewById(R.id.twitter_follow_button).performClick();
		assertTrue(StandIn.runUntil(() -> text(profile, R.id.twitteraction).equals("Follow"), 5000));
		// A second tap unfollows through friendships/destroy, with the same user id.
		assertTrue(requested("POST", "/1.1/friendships/destroy.json", "user_id=123456789"));
	}

	@Test
	public void mailAndSmsStartTheirIntentsWithTheEventTexts() throws Exception {
		launch(StandIn.PHONE);
		// The telephony shadow reports a ready SIM before the toolbox builds any rows.
		shadowOf(app.get().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
		FCModuleView events = open("FCMosaicBtnEvent");
		View cell = ((ListView) events.findViewById(R.id.itemlist_table)).getChildAt(0);
		FCSocialToolboxView toolbox = openToolbox(cell.findViewById(R.id.event_social_animation));
		// The other-actions menu holds the SMS and e-mail rows.
		toolbox.menuOther.performClick();
		tapRow(toolbox, "Send by SMS");
		StandIn.screenshot(app.get(), "target/social-other.png");
		// The SMS is started through ACTION_VIEW with its text in the sms_body extra; the
		// assertion message prints that text.
		Intent sms = nextStarted(Intent.ACTION_VIEW);
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("Olympia"));
		tapRow(toolbox, "Send by e-mail");
		Intent mail = nextStarted(Intent.ACTION_SEND);
		// The mail is started through ACTION_SEND typed message/rfc822, with the subject and body
		// as extras.
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Stand-in Artist"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Olympia"));
	}

	@Test
	public void theCreditsShareAndFollowTheApp() throws Exception {
		launch(StandIn.PHONE);
		FCMainViewLayout main = FCFoloBoxController.instance.mainViewLayout;
		main.headerInfoButton.performClick();
		View loader = main.creditView.findViewById(R.id.credit_loader_back);
		main.creditView.findViewById(R.id.credit_share_facebook_button).performClick();
		// The loader shows as soon as the share is tapped and hides again when the post has
		// finished.
		assertEquals(View.VISIBLE, loader.getVisibility());
		assertTrue(StandIn.runUntil(() -> loader.getVisibility() == View.INVISIBLE, 10000));
		// The credits share posts the app's store page, URL-encoded, to /me/feed.
		assertTrue(requested("POST", "/me/feed", "link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dcom.brasavia.cauet"));

		main.creditView.findViewById(R.id.credit_share_twitter_button).performClick();
		// The Twitter share needs a sign-in before it posts.
		assertTrue(StandIn.twitterSignIn(app, 10000));
		assertTrue(StandIn.runUntil(() -> requested("POST", "/1.1/statuses/update.json", "status=I%20use%20the%20Stand-in%20Artist%20app") && loader.getVisibility() == View.INVISIBLE, 10000));

		main.creditView.findViewById(R.id.credit_follow_shadow_facebook_button).performClick();
		// Following on Facebook opens the app's page through a view intent.
		assertEquals("http://www.facebook.com/cauet", nextStarted(Intent.ACTION_VIEW).getDataString());
		main.creditView.findViewById(R.id.credit_follow_shadow_twitter_button).performClick();
		// 300 ms let the confirmation dialog appear; its positive button confirms the follow.
		StandIn.runUntil(() -> false, 300);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The follow goes out by screen name, and the loader hides once it is done.
		assertTrue(StandIn.runUntil(() -> requested("POST", "/1.1/friendships/create.json", "screen_name=cauet") && loader.getVisibility() == View.INVISIBLE, 10000));
	}

	@Test
	public void whenFacebookCannotBeReachedTheNetworkErrorShowsOnceUntilAnActionSucceeds() throws Exception {
		launch(StandIn.PHONE);
		FCMainViewLayout main = FCFoloBoxController.instance.mainViewLayout;
		main.headerInfoButton.performClick();
		StandIn.stopServer();
		View share = main.creditView.findViewById(R.id.credit_share_facebook_button);
		share.performClick();
		assertTrue(StandIn.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog shows the network error text and is closed with its neutral button.
		assertEquals(app.get().getString(R.string.error_network), shadowOf(error).getMessage().toString());
		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// A second failure shows nothing,
		share.performClick();
		StandIn.runUntil(() -> false, 3000);
		// No new dialog appears: the latest dialog is still the first one, now closed.
		assertTrue(ShadowDialog.getLatestDialog() == error && !error.isShowing());
		// and once an action succeeds, the next failure shows the dialog again.
		StandIn.startServer("stubs/data");
		share.performClick();
		// A successful share after the server restarts lifts the show-once rule.
		assertTrue(StandIn.runUntil(() -> requested("POST", "/me/feed", "type=post"), 10000));
		StandIn.stopServer();
		share.performClick();
		// The next failure then shows a new dialog.
		assertTrue(StandIn.runUntil(() -> ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().isShowing(), 10000));
	}

	@Test
	public void whenTwitterCannotBeReachedASecondTryStillSignsIn() throws Exception {
		launch(StandIn.PHONE);
		FCMainViewLayout main = FCFoloBoxController.instance.mainViewLayout;
		main.headerInfoButton.performClick();
		View share = main.creditView.findViewById(R.id.credit_share_twitter_button);
		StandIn.stopServer();
		share.performClick();
		assertTrue(StandIn.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		// The failed try's dialog is dismissed before the server comes back.
		ShadowDialog.getLatestDialog().dismiss();
		StandIn.startServer("stubs/data");
		share.performClick();
		// The second tap still reaches the sign-in flow and then posts the status.
		assertTrue(StandIn.twitterSignIn(app, 10000));
		assertTrue(StandIn.runUntil(() -> requested("POST", "/1.1/statuses/update.json", "status=I%20use%20the%20Stand-in%20Artist%20app"), 10000));
	}

	@Test
	public void onATabletAFacebookPhotoShowsItsCountsAndItsToolboxLikesIt() throws Exception {
		launch(StandIn.TABLET);
		FCModuleView album = open("FCMosaicBtnPhoto");
		app.get().onBackPressed(); // closes the first-visit tutorial
		// In landscape the album tabs lie on the main view.
		((ViewGroup) ReflectionHelpers.getField(album, "albumScrollListContent")).getChildAt(0).performClick(); // "On stage", from Facebook
		GridView grid = (GridView) album.findViewById(R.id.album_picturegrid);
		// The count is read from the adapter because all four pictures need not be on screen.
		assertTrue(StandIn.runUntil(() -> grid.getAdapter().getCount() == 4, 5000));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		// Photo 10001: 7 likes by others, one comment.
		assertTrue(StandIn.runUntil(() -> text(album, R.id.album_likecount).equals("7") && text(album, R.id.album_commentcount).equals("1"), 10000));

		FCSocialToolboxView toolbox = openToolbox(album.findViewById(R.id.album_socialanim));
		tapRow(toolbox, "Like");
		// Liking the photo posts to its likes path with the access token.
		assertTrue(StandIn.runUntil(() -> requested("POST", "/10001/likes", "access_token=STAND_IN_ACCESS_TOKEN"), 5000));
		StandIn.screenshot(app.get(), "target/social-tablet.png");
	}

	@Test
	public void theBackKeyClosesTheToolboxThenLeavesTheModule() throws Exception {
		launch(StandIn.PHONE);
		FCModuleView disco = open("FCMosaicBtnDisco");
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Every MediaPlayer created while the toolbox opens is recorded, and the listener is
		// removed right after.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		FCSocialToolboxView toolbox = openToolbox(disco.findViewById(R.id.disco_headersocial));
		ShadowMediaPlayer.setCreateListener(null);
		// The sound the toolbox opens with is released once played.
		assertFalse(sounds.isEmpty());
		// Each recorded player must reach the END state, that is, be released.
		assertTrue(StandIn.runUntil(() -> sounds.stream().allMatch(sound -> sound.getState() == ShadowMediaPlayer.State.END), 3000));
		app.get().onBackPressed();
		// The first Back detaches the toolbox and clears the module's reference to it at once.
		assertNull(toolbox.getParent());
		assertNull(disco.toolboxView);
		app.get().onBackPressed();
		// The second Back leaves the module.
		assertTrue(StandIn.runUntil(() -> FCFoloBoxController.instance.moduleView == null, 5000));
	}
}
