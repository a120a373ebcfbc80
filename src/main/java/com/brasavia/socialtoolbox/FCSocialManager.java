/*
 * Runs the app's Facebook and Twitter operations as Runnable actions on one single-thread
 * scheduled worker, and reports their results to a listener. Each action extends FCFacebookAction
 * or FCTwitterAction, whose run() reads shared connection flags and then does one of three things:
 * runs the action's specificAction, re-queues itself while a sign-in is pending, or starts a
 * sign-in that later re-runs the action. Facebook sign-in goes through
 * FCSocialManagerFacebookConnexion, which opens the session, asks for publish permission if
 * needed, and then builds a new action of the requesting class by reflection. Twitter sign-in
 * either reuses a token saved in shared preferences or sends the user to a browser and resumes in
 * dealWithTwitterResponse. Results go to a listener held in a WeakReference at parameter index 0,
 * and most failures show at most one dialog until a later success clears networkErrorDetected.
 */
package com.brasavia.socialtoolbox;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.widget.ImageView;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.flurry.android.FlurryAgent;
import com.brasavia.FCAppDataManager;
import com.brasavia.FCFoloBoxController;
import com.brasavia.cauet.R;
import com.brasavia.modules.datalink.FCModuleDataLink;
import com.brasavia.modules.datalink.FCModuleDataLinkProfile;
import com.brasavia.modules.datas.FCModuleDataProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Friendship;
import twitter4j.ResponseList;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class FCSocialManager {
	/**
	 * Keys in the private "twitterPrefs" preferences file. twitterSaveAccessToken writes both
	 * keys, and FCTwitterAction reads them back when it builds a new client.
	 */
	public static final String TWITTER_ACCESS_TOKEN_PREFS = "twitterAccessToken";
	public static final String TWITTER_ACCESS_TOKEN_SECRET_PREFS = "twitterAccessTokenSecret";
	public FCSocialManager() {

	}
	/**
	 * Static handle that FCFacebookComment uses to create its follow-up comment fetch. Nothing in
	 * this class assigns it, so it must be set before a comment is posted.
	 */
	public static FCSocialManager instance = null;
	/**
	 * A single thread runs every action and connexion task one at a time, in the order they were
	 * queued. An action that re-queues itself goes behind the pending sign-in task, which is what
	 * lets the sign-in finish first. Blocking calls such as executeAndWait and HTTP requests run
	 * on this thread.
	 */
	public ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	// Facebook
	public boolean facebookConnectionFailed = false;
	/**
	 * Becomes true only when the session is seen to hold publish_stream. Actions that need
	 * publishing then run without starting another connexion.
	 */
	public boolean facebookHasPublishedPermission = false;
	/**
	 * Holds the session most recently passed to the status callback, and is set to null after
	 * CLOSED_LOGIN_FAILED. Every Graph request and every access-token read uses this field.
	 */
	public Session facebookSession = null;
	/**
	 * True from the moment openActiveSession is called until a callback reports an open session or
	 * a failure. While it is set, a connexion task re-queues itself instead of opening a second
	 * session.
	 */
	private volatile boolean facebookConnecting = false;
	/**
	 * Set when an action queues a connexion task, and cleared at the end of every status callback.
	 * Actions that find it set re-queue themselves, or return in the connect overrides, so only
	 * one sign-in is pending at a time.
	 */
	private volatile boolean facebookConnexionTaskScheduled = false;
	// Twitter
	public volatile boolean twitterConnexionTaskScheduled = false;
	/**
	 * Created lazily by the first FCTwitterAction that runs. It is rebuilt only when a forced
	 * action meets a recorded failure.
	 */
	public Twitter twitterHelper = null;
	/**
	 * twitterFollowLastCheck and twitterFollowerLastCheck hold the time in milliseconds of the
	 * last lookup, and the value fields hold what that lookup returned. Both start at 0, so the
	 * first check always queries Twitter.
	 */
	public long twitterFollowLastCheck = 0;
	public boolean twitterFollowLastValue = false;
	public long twitterFollowerLastCheck = 0;
	public int twitterFollowerLastValue = 0;
	/**
	 * The request token is kept between starting the browser sign-in and exchanging the returned
	 * verifier in twitterAuthoriseNewUser.
	 */
	private RequestToken twitterReqToken = null;
	/**
	 * Holds the action that started the browser sign-in. It is queued once after the access token
	 * is obtained, then set back to null.
	 */
	private FCTwitterAction twitterSavedAction = null;
	/**
	 * Once this is true, non-forced Twitter actions return without doing anything. A successful
	 * token save or FCTwitterConnect clears it.
	 */
	public boolean twitterConnexionFailed = false;
	/**
	 * Guard for the error dialogs: only the first failure after a success shows one. Each action's
	 * success path sets it back to false.
	 */
	public volatile boolean networkErrorDetected = false;
	
	
	
	/**
	 * Shows the rate-limit dialog on the UI thread through appContext. The dialog is shown only if
	 * no other error dialog is pending since the last success.
	 */
	protected void twitterRateLimitExceeded() {
		if (!networkErrorDetected) {
			networkErrorDetected = true;
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FCFoloBoxController.instance.appContext);
					
					dialogBuilder.setTitle(FCFoloBoxController.instance.appContext.getResources().getString(R.string.error_title)).setMessage(R.string.error_twitter_rate).setCancelable(true).setNeutralButton(R.string.error_ok, new DialogInterface.OnClickListener()
		        	{
						public void onClick(DialogInterface dialogInterface, int which)
						{
		                	dialogInterface.dismiss();
		                }
		        	});
					AlertDialog dialog = dialogBuilder.create();
					dialog.show();
				}
			});
		}
	}
	
	/**
	 * Same guarded dialog pattern as twitterRateLimitExceeded, with the unknown-error message.
	 */
	public void twitterUnknownError() {
		if (!networkErrorDetected) {
			networkErrorDetected = true;
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FCFoloBoxController.instance.appContext);
					
					dialogBuilder.setTitle(FCFoloBoxController.instance.appContext.getResources().getString(R.string.error_title)).setMessage(R.string.error_twitter_unknown).setCancelable(true).setNeutralButton(R.string.error_ok, new DialogInterface.OnClickListener()
		        	{
						public void onClick(DialogInterface dialogInterface, int which)
						{
		                	dialogInterface.dismiss();
		                }
		        	});
					AlertDialog dialog = dialogBuilder.create();
					dialog.show();

				}
			});
		}
	}
	/**
	 * The method is synchronized, so two worker or UI callers cannot both pass the guard and stack
	 * two network dialogs.
	 */
	public synchronized void networkError() {
		if (!networkErrorDetected) {
			networkErrorDetected = true;
			FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FCFoloBoxController.instance.appContext);
					
					dialogBuilder.setTitle(FCFoloBoxController.instance.appContext.getResources().getString(R.string.error_title)).setMessage(R.string.error_network).setCancelable(true).setNeutralButton(R.string.error_ok, new DialogInterface.OnClickListener()
		        	{
						public void onClick(DialogInterface dialogInterface, int which)
						{
		                	dialogInterface.dismiss();
		                }
		        	});
					AlertDialog dialog = dialogBuilder.create();
					dialog.show();
				}
			});
		}
	}
	
	/**
	 * Unlike the other dialogs, this one ignores networkErrorDetected, so every 403 response shows
	 * a dialog. It has no button and is closed by cancelling.
	 */
	public void facebookNotAuthorized() {
		FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FCFoloBoxController.instance.appContext);
				
				dialogBuilder.setTitle(FCFoloBoxController.instance.appContext.getResources().getString(R.string.error_title)).setMessage(R.string.error_facebook_unauthorized).setCancelable(true);
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});
	}
	
	/**
	 * Handles the intent that reopens the app after browser sign-in. Only URIs that begin with the
	 * configured TwitterCallback are handled; a null URI or any other URI is ignored. The
	 * oauth_verifier query value is then exchanged for an access token.
	 */
	public void dealWithTwitterResponse(Intent intent) {
		Uri uri = intent.getData();
		if(uri != null && uri.toString().startsWith(FCFoloBoxController.foloboxProperties.getProperty("TwitterCallback")))
		{
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			twitterAuthoriseNewUser(oauthVerifier);
		}
	}
	
	/**
	 * Runs on the worker. It trades the stored request token and the verifier for an access token,
	 * installs the token on the client and saves it. The saved action is queued before
	 * twitterConnexionTaskScheduled is cleared, but on the single thread it runs only after this
	 * task ends, when the flag is already false.
	 */
	private void twitterAuthoriseNewUser(final String oauthVerifier){
        worker.execute(new Runnable() {
			public void run() {
		        try{
		            AccessToken at = twitterHelper.getOAuthAccessToken(twitterReqToken, oauthVerifier);
		            twitterHelper.setOAuthAccessToken(at);
		            twitterSaveAccessToken(at);
		            if (twitterSavedAction != null) {
		            	worker.execute(twitterSavedAction);
		            	twitterSavedAction = null;
		            }
		        }catch(TwitterException e){
		            // The failure type picks the dialog, and any failure marks the connection as
		            // failed. After that, only forced actions such as FCTwitterConnect can try
		            // again.
		            if(e.exceededRateLimitation()) {
		            	twitterRateLimitExceeded();
		            }
		            else if(e.isCausedByNetworkIssue()) {
		            	networkError();
		            }
		            else {
		            	twitterUnknownError();
		            }
		            twitterConnexionFailed = true;
		        }
		        catch (Exception ex) {
		        	ex.printStackTrace();
		        	twitterConnexionFailed = true;
		        }
		        twitterConnexionTaskScheduled = false;
			}
        });
    }
	
	/**
	 * commit writes the preferences synchronously before the failure flag is cleared. A later
	 * client build can therefore read the token without another browser sign-in.
	 */
	private void twitterSaveAccessToken(AccessToken at) {
		String token = at.getToken();
		String secret = at.getTokenSecret();
		SharedPreferences prefs = FCFoloBoxController.instance.appContext.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(TWITTER_ACCESS_TOKEN_PREFS, token);
		editor.putString(TWITTER_ACCESS_TOKEN_SECRET_PREFS, secret);
		editor.commit();
		twitterConnexionFailed = false;
	}
	
	/**
	 * Used both as the worker task that opens the Facebook session and as the callback that
	 * receives its state changes. Once the session is open, with publish permission when required,
	 * it notifies the listener and queues a new instance of the requesting action class.
	 */
	public class FCSocialManagerFacebookConnexion implements Runnable, StatusCallback {
		/**
		 * Is cleared after publish permission has been requested once, so that a later opened
		 * callback runs the action instead of asking again.
		 */
		private boolean needsPublishPermission = true;
		private boolean force;
		private Class<? extends FCFacebookAction> action;
		private ArrayList<Object> parameters;
		
		public FCSocialManagerFacebookConnexion(boolean forceConnexion, Class <? extends FCFacebookAction> actionClass, ArrayList<Object> parameters, boolean needsPublishPermission) {
			force = forceConnexion;
			action = actionClass;
			this.parameters = parameters;
			this.needsPublishPermission = needsPublishPermission;
		}
		public void run() {
			// Skips after a failed attempt unless forced, and never starts a second open while one
			// is in progress: it re-queues itself until that one ends, so its action still runs.
			if((!facebookConnectionFailed || force) && !facebookConnecting) {
				facebookConnecting = true;
				// The true argument allows the SDK to show its login UI. State changes come back
				// through call() on this same object.
				Session.openActiveSession(FCFoloBoxController.instance.appContext, true, this);
			}
			else if (facebookConnecting) {
				worker.execute(this);
			}
		}
		/**
		 * Handles each session state. On open it may first request publish permission; on
		 * CLOSED_LOGIN_FAILED or any other non-OPENING state it records a failure and closes the
		 * listener's loader. OPENING is ignored so that a transitional callback does not end the
		 * connexion.
		 */
		public void call(Session session, SessionState state, Exception exception) {
			facebookSession = session;
			if(state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
				boolean doAction = false;
				if (needsPublishPermission) {
					// Linear scan of the granted permissions for publish_stream. If it is found,
					// publishing is known to be allowed for every later action.
					Iterator<String> i = session.getPermissions().iterator();
					boolean foundPermission = false;
					while(i.hasNext()) {
						String permission = i.next();
						if(permission.equals("publish_stream")) {
							foundPermission = true;
							break;
						}
					}
					// The permission request reports back through the session's callbacks.
					// facebookConnecting stays true meanwhile, so new connexion tasks keep
					// re-queuing instead of opening a second session.
					if(!foundPermission){
						ArrayList<String> permissions = new ArrayList<String>();
						permissions.add("publish_stream");
						NewPermissionsRequest permissionRequest = new NewPermissionsRequest(FCFoloBoxController.instance.appContext, permissions);
						permissionRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
						permissionRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
						needsPublishPermission = false;
						facebookSession.requestNewPublishPermissions(permissionRequest);
					}
					else {
						facebookConnectionFailed = false;
						facebookConnecting = false;
						facebookHasPublishedPermission = true;
			            doAction = true;
					}
				}
				else {
		            // The connection counts as good here even though publish permission was not
		            // confirmed. facebookHasPublishedPermission keeps its current value.
		            doAction = true;
		            facebookConnectionFailed = false;
		            facebookConnecting = false;
				}
				if (doAction) {
					// Every caller must put a WeakReference to the listener, or null, at index 0.
					// The cast is unchecked, so any other object there fails only when it is used.
					WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
					if(ref != null && ref.get() != null) {
						ref.get().updateStatus();
					}
					if (action != null) {
			            try {
			            	// Each inner action class here declares exactly one public
			            	// constructor. Index 0 is therefore that constructor, and because the
			            	// classes are inner, it takes the outer manager before the list. The
			            	// new instance replaces the one that asked for sign-in.
			            	FCFacebookAction facebookAction = (FCFacebookAction) action.getConstructors()[0].newInstance(FCSocialManager.this, parameters);
			            	// Example: after publish permission was requested,
			            	// needsPublishPermission is false, so the new action runs without
			            	// requiring facebookHasPublishedPermission, which that path never
			            	// sets. If the action runs before the flag is cleared at the end of
			            	// this callback, it only re-queues itself.
			            	facebookAction.needPublish = needsPublishPermission;
			            	facebookAction.parameters = parameters;
			            	worker.execute(facebookAction);
						} catch (IllegalArgumentException e) {
							// Every reflection failure is reported to the user as a network error.
							networkError();
						} catch (InstantiationException e) {
							networkError();
						} catch (IllegalAccessException e) {
							networkError();
						} catch (InvocationTargetException e) {
							networkError();
						}
					}
				}
			} 
			else if (state == SessionState.CLOSED_LOGIN_FAILED) {
				facebookConnectionFailed = true;
				facebookConnecting = false;
				facebookSession = null;
				WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
				if(ref != null && ref.get() != null) {
					ref.get().closeLoader();
				}
			} 
			else if (state != SessionState.OPENING) {
				facebookConnectionFailed = true;
				facebookConnecting = false;
				WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
				if(ref != null && ref.get() != null) {
					ref.get().closeLoader();
				}
			}
			// Cleared after every callback, including OPENING and the one that only requested
			// permission. Waiting actions then stop re-queuing on this flag.
			facebookConnexionTaskScheduled = false;
		}
	}
	
	/**
	 * Base class for Facebook operations. needAuth says an open session is required, and
	 * needPublish says publish permission must already be held before specificAction runs.
	 */
	public abstract class FCFacebookAction implements Runnable {
		protected boolean needAuth = true;
		protected boolean needPublish = true;
		protected ArrayList<Object> parameters;
		
		public FCFacebookAction(ArrayList<Object> parameters, boolean needAuth, boolean needPublish) {
			this.parameters = parameters;
			this.needAuth = needAuth;
			this.needPublish = needPublish; 
		} 
		
		public void run() {
			// Stuff we don't need to auth for
			if (!needAuth && (!this.needPublish || facebookHasPublishedPermission)) {
				specificAction();
			}
			else {
				try {
					// After a recorded login failure the action is dropped without any notice to
					// the listener.
					if(!facebookConnectionFailed) {
						if (facebookConnexionTaskScheduled) {
							worker.execute(this);
						}
						// check if session is opened
						else if(!(facebookSession != null && facebookSession.isOpened() && (!this.needPublish || facebookHasPublishedPermission))) {
							facebookConnexionTaskScheduled = true;
							// The class is passed, not this instance, so the connexion builds a
							// new action once the session opens. Force is false, so it respects
							// facebookConnectionFailed.
							worker.execute(new FCSocialManagerFacebookConnexion(false, this.getClass(), parameters, needPublish));
						}
						else {
							specificAction();
						}
					}
				}
				catch (Exception ex) {}
			}
		}
		
		protected abstract void specificAction();
	}
	/**
	 * Base class for Twitter operations. When force is true, the action runs even after a failed
	 * connection and rebuilds the client from scratch.
	 */
	public abstract class FCTwitterAction implements Runnable {
		protected ArrayList<Object> parameters;
		protected boolean force;
		public FCTwitterAction(ArrayList<Object> parameters, boolean force) {
			this.parameters = parameters;
			this.force = force;
		}
		
		public void run() {
			try {
				if (!twitterConnexionFailed || force) {
					// Any pending sign-in, including a browser sign-in that has not returned yet,
					// makes the action move to the back of the queue.
					if(twitterConnexionTaskScheduled) {
						worker.execute(this);
					}
					else {
						// The && operator binds first, so this reads (no client and no failure) or
						// (failure and forced). Example: with a client and no failure, both parts
						// are false and the else branch runs specificAction directly.
						if (twitterHelper == null && !twitterConnexionFailed || (twitterConnexionFailed && force)) {
							twitterConnexionTaskScheduled = true;
							ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
							configurationBuilder.setUseSSL(true);
							Configuration configuration = configurationBuilder.build();
							
							twitterHelper = new TwitterFactory(configuration).getInstance();

				            // The consumer key and secret come from the app's properties and must
				            // be set before any token request.
				            twitterHelper.setOAuthConsumer(FCFoloBoxController.foloboxProperties.getProperty("TwitterConsumerKey"), FCFoloBoxController.foloboxProperties.getProperty("TwitterConsumerSecret"));
				            
				            SharedPreferences prefs = FCFoloBoxController.instance.appContext.getSharedPreferences("twitterPrefs", Context.MODE_PRIVATE);
							// Tries the saved token first. verifyCredentials checks that Twitter
							// still accepts it before any action uses the client.
							if(prefs.contains(TWITTER_ACCESS_TOKEN_PREFS)) {
								String token = prefs.getString(TWITTER_ACCESS_TOKEN_PREFS, null);
								String secret = prefs.getString(TWITTER_ACCESS_TOKEN_SECRET_PREFS, null);
								
							    AccessToken at = new AccessToken(token, secret);
				            
								twitterHelper.setOAuthAccessToken(at);
								try {
									twitterHelper.verifyCredentials();
								} catch (TwitterException e) {
									twitterConnexionFailed = true;
									WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
									if(ref != null && ref.get() != null) {
										ref.get().closeLoader();
									}
									if(e.exceededRateLimitation()) {
						            	twitterRateLimitExceeded();
						            }
						            else if(e.isCausedByNetworkIssue()) {
						            	networkError();
						            }
									else {
										twitterUnknownError();
									}
								}
								// On success the action runs right away and returns, skipping the
								// browser sign-in. If verification failed, the code falls through,
								// so a rejected saved token leads to a new browser sign-in.
								if (!twitterConnexionFailed) {
									twitterConnexionTaskScheduled = false;
									specificAction();
									return;
								}
								
							}
				               
	
				            try {
				                // The action is saved before the browser opens so that
				                // twitterAuthoriseNewUser can re-run it after the user approves.
				                twitterSavedAction = this;
				                // Removes any installed access token, such as one just rejected,
				                // before a new request token is fetched with the consumer
				                // credentials.
				                twitterHelper.setOAuthAccessToken(null);
				                twitterReqToken = twitterHelper.getOAuthRequestToken(FCFoloBoxController.foloboxProperties.getProperty("TwitterCallback"));
				    			String authenticationURL = twitterReqToken.getAuthenticationURL();
				    			// The authentication URL is rewritten to https before the browser
				    			// is opened.
				    			authenticationURL = authenticationURL.replace("http://", "https://");
				    			final Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(authenticationURL));
				    			FCFoloBoxController.instance.appContext.startActivity(browserIntent);
				    			// The loader closes because the user leaves for the browser.
				    			// twitterConnexionTaskScheduled stays true until the callback
				    			// intent is handled.
				    			WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
								if(ref != null && ref.get() != null) {
									ref.get().closeLoader();
								}
				            }catch(TwitterException e){
				            	twitterConnexionFailed = true;
				            	// No sign-in is under way, so waiting actions stop re-queuing.
				            	twitterConnexionTaskScheduled = false;
				            	if(e.exceededRateLimitation()) {
					            	twitterRateLimitExceeded();
					            }
					            else if(e.isCausedByNetworkIssue()) {
					            	networkError();
					            }
				            	else {
				            		twitterUnknownError();
				            	}
				            	WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
								if(ref != null && ref.get() != null) {
									ref.get().closeLoader();
								}
				            }
				            
			            }
						else {
							// This branch is reached only when no failure is recorded and a client
							// exists. In that case the action runs directly.
							if (twitterHelper != null) {
								specificAction();
							}
						}
					}
				}
			}
			catch (Exception ex) {
				// Any other exception in the flow, such as a missing listener slot, marks the
				// connection as failed and shows the network dialog.
				twitterConnexionFailed = true;
				networkError();
			}
		}
		protected abstract void specificAction();
	}
	/**
	 * Has no action of its own, so running it only makes sure an open session exists. Publish
	 * permission is not required.
	 */
	public class FCFacebookConnexion extends FCFacebookAction {
		public FCFacebookConnexion(ArrayList<Object> parameters) {
			super(parameters, true, false);
		}
		
		protected void specificAction() {
		}
	}
	
	/**
	 * Posts to me/feed. Expects a WeakReference to the listener at index 0, an FCModuleDataLink at
	 * index 1 and the message text at index 2.
	 */
	public class FCFacebookShare extends FCFacebookAction {
		public FCFacebookShare(ArrayList<Object> parameters) {
			super(parameters, true, true);
		}
		
		protected void specificAction() {
			FCModuleDataLink datalink = (FCModuleDataLink) parameters.get(1);
			Request shareRequest = new Request(facebookSession,"me/feed");
            Bundle requestParameters = new Bundle();
            String message = (String)parameters.get(2);
            // An empty message is left out, so the post can hold only a picture and a link.
            if (message.length() > 0) {
            	requestParameters.putString("message", message);
            }
            if (datalink.hasPictureForSource(1)) {
            	requestParameters.putString("picture", datalink.pictureLink);
            }
            if (datalink.shareLink != null) {
            	requestParameters.putString("link", datalink.shareLink);
            }
            requestParameters.putString("type", "post");
            shareRequest.setHttpMethod(HttpMethod.POST);
            shareRequest.setParameters(requestParameters);
            Response response = shareRequest.executeAndWait();
            FacebookRequestError error = response.getError();
            try {
            	// The 403 check comes before the general error check, so a refused post shows the
            	// unauthorized dialog rather than the network one.
            	if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                	facebookNotAuthorized();
                	return;
                }
            	if (error != null) {
                    // facebookConnecting is reset on failure so that a later connexion task can
                    // open the session again.
                    facebookConnecting = false;
                    networkError();
            		return;
            	}
            }
            catch (IOException ex) {
            	facebookConnecting = false;
                networkError();
                return;
            }
            networkErrorDetected = false;
            FlurryAgent.logEvent("Facebook_Share");
		}
		
	}
	
	/**
	 * Opens the profile's Facebook page URL in a browser. Because it keeps the base run(), it
	 * first needs an open session with publish permission. If the profile JSON is missing, nothing
	 * happens.
	 */
	public class FCFacebookStopFan extends FCFacebookAction {
		public FCFacebookStopFan(ArrayList<Object> parameters) {
			super(parameters, true, true);
		}
		
		protected void specificAction() {
			try {
				String facebookPageURL = FCAppDataManager.instance.getModuleDataWithType("Profil").datas().getJSONObject("Profile").getString("Facebook");	
				final Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(facebookPageURL));
				FCFoloBoxController.instance.appContext.startActivity(browserIntent);
			} catch (final JSONException e1) {
			}
		}
	}
	public class FCFacebookBecomeFan extends FCFacebookAction {
		public FCFacebookBecomeFan(ArrayList<Object> parameters) {
			super(parameters, true, true);
		}
		
		/**
		 * run() is overridden, so the session and permission checks are skipped and the page opens
		 * whatever the Facebook state.
		 */
		public void run() {
			specificAction();	
		}
		
		protected void specificAction() {
			try {
				String facebookPageURL = FCAppDataManager.instance.getModuleDataWithType("Profil").datas().getJSONObject("Profile").getString("Facebook");
				final Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(facebookPageURL));
				FCFoloBoxController.instance.appContext.startActivity(browserIntent);
			} catch (final JSONException e1) {
			}
		}
	}
	
	/**
	 * Likes the linked item. When socialSource is 1 it posts to the object's likes edge through
	 * the SDK and tells the listener. Otherwise it posts the share link to og.likes over a raw
	 * HTTP request, using the session token.
	 */
	public class FCFacebookLike extends FCFacebookAction {
		public FCFacebookLike(ArrayList<Object> parameters) {
			super(parameters, true, true);
		}
		
		protected void specificAction() {			
			FCModuleDataLink datalink = (FCModuleDataLink) parameters.get(1);
			if (datalink.socialSource == 1) {
	            Request likeRequest = new Request(facebookSession, datalink.facebookIdOfObject + "/likes");
	            likeRequest.setHttpMethod(HttpMethod.POST);
	            Response response = likeRequest.executeAndWait();
	            
	            FacebookRequestError error = response.getError();
	            try {
	            	if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
	                	facebookNotAuthorized();
	                	return;
	                }
	            	if (error != null) {
	            		networkError();
	            		return;
	            	}
	            	WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
					if(ref != null && ref.get() != null) {
						// The listener hears of the like only after the request succeeds, keyed by
						// the Graph object id.
						ref.get().facebookLikesItem(datalink.facebookIdOfObject, true);
					}
	            }
	            catch (IOException ex) {
	                networkError();
	                return;
	            }
			}
			else {
				try {
					// The response of this post is not read, and any exception in it is swallowed.
					// The event below is logged and the guard cleared after either branch.
					HttpPost postRequest = new HttpPost("https://graph.facebook.com/me/og.likes");
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("access_token", facebookSession.getAccessToken()));
					params.add(new BasicNameValuePair("object", datalink.shareLink));
					postRequest.setHeader("content-type", "application/x-www-form-urlencoded");
					postRequest.setEntity(new UrlEncodedFormEntity(params));
					AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
					client.execute(postRequest);
					client.close();
				} catch (UnsupportedEncodingException e) {
				} catch (IOException e) {
				}
			}
            FlurryAgent.logEvent("Facebook_Like");
            networkErrorDetected = false;
		}
		
	}
	/**
	 * Unlikes through a DELETE on the object's likes edge, but only when socialSource is 1. For
	 * other sources it only logs the event and clears the guard.
	 */
	public class FCFacebookStopLike extends FCFacebookAction {
		public FCFacebookStopLike(ArrayList<Object> parameters) {
			super(parameters, true, true);
		}
		
		protected void specificAction() {
			FCModuleDataLink datalink = (FCModuleDataLink) parameters.get(1);
			if (datalink.socialSource == 1) {
				Request likeRequest = new Request(facebookSession, datalink.facebookIdOfObject + "/likes");
	            likeRequest.setHttpMethod(HttpMethod.DELETE);
	            Response response = likeRequest.executeAndWait();
	            FacebookRequestError error = response.getError();
	            try {
	            	if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
	                	facebookNotAuthorized();
	                	return;
	                }
	            	if (error != null) {
	                	networkError();
	                	return;
	                }
	            	WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
					if(ref != null && ref.get() != null) {
						ref.get().facebookLikesItem(datalink.facebookIdOfObject, false);
					}
	                
	            }
	            catch (IOException ex) {
	            	networkError();
	                return;
	            }
			}
			FlurryAgent.logEvent("Facebook_DoNotLike");
    		networkErrorDetected = false;
		}
	}
	/**
	 * Asks whether the current user likes an item. It first reads the user id from "me", then runs
	 * an FQL query on the like table. Index 1 holds the item id and index 2 an optional object id
	 * that overrides it.
	 */
	public class FCFacebookIsLiking extends FCFacebookAction {
		public FCFacebookIsLiking(ArrayList<Object> parameters) {
			super(parameters, true, false);
		}
		protected void specificAction() {
			Request userIdRequest = new Request(facebookSession, "me");
            Response userIdResponse = userIdRequest.executeAndWait();
            String userId = "";
            FacebookRequestError userIdError = userIdResponse.getError();
            try {
            	if (userIdResponse.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                	facebookNotAuthorized();
                	return;
                }
            	if (userIdError != null) {
            		networkError();
            		return;
            	}
            	GraphObject graphResponse = userIdResponse.getGraphObject();
            	
            	JSONObject userObj = graphResponse.getInnerJSONObject();
            	// A missing graph object or id field also ends up in this catch and shows the
            	// network dialog.
            	userId = userObj.getString("id");
            }
            catch (Exception ex) {
            	networkError();
            	return;
            }
            
			Request likeRequest = new Request(facebookSession, "fql");
            Bundle requestParameters = new Bundle();
            String objectId;
            if (((String)parameters.get(2)).length() > 0) {
            	objectId = (String)parameters.get(2);
            }
            else {
            	// Example: item id "123_456" gives object id "456". An id without "_" is used as
            	// it is.
            	objectId = (String)parameters.get(1);
            	if (objectId.contains("_"))
                	objectId = objectId.substring(objectId.indexOf("_")+1);
            }
            
            requestParameters.putString("q","select object_id from like where user_id='" + userId + "' and object_id='" + objectId + "'");

            likeRequest.setHttpMethod(HttpMethod.GET);
            
            likeRequest.setParameters(requestParameters);
            Response response = likeRequest.executeAndWait();
            FacebookRequestError error = response.getError();
            try {
            	if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                	facebookNotAuthorized();
                	return;
                }
            	if (error != null) {
                	networkError();
                	return;
                }
            	GraphObject graphResponse = response.getGraphObject();
                
            	JSONObject graphData = graphResponse.getInnerJSONObject();
            	boolean like = false;
            	try {
					// The item counts as liked if the query returns at least one row.
					if (graphData.has("data")) {
						if (graphData.getJSONArray("data").length() > 0)
							like = true;
					}
				} catch (final JSONException e1) {
					networkError();
					return;
				}
            	WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
    			if(ref != null && ref.get() != null) {
    				// The result is keyed by the item id at index 1, not by the derived object id.
    				ref.get().facebookLikesItem((String)parameters.get(1), like);
    			}
            }
            catch (IOException ex) {
            	networkError();
                return;
            }
    		networkErrorDetected = false;
		}
	}
	/**
	 * Fetches up to 25 comments with a plain unauthenticated HTTP GET, so it needs no session.
	 * Index 1 must be the FCModuleDataLink whose facebookIdOfObject and commentCount are used.
	 */
	public class FCFacebookGetComments extends FCFacebookAction {
		public FCFacebookGetComments(final ArrayList<Object> parameters) {
			super(parameters, false, false);
		}
		protected void specificAction() {
			// Build the Query
			try {
				// The offset is commentCount − 24, clamped to 0 through 975. Example: 30 comments
				// give offset 6, 10 give 0, 2000 give 975.
				String commentRequest = "https://graph.facebook.com//" + ((FCModuleDataLink)parameters.get(1)).facebookIdOfObject + "/comments?filter=stream&limit=25&offset=" + Math.max(0, Math.min(975, ((FCModuleDataLink)parameters.get(1)).commentCount - 24));
				AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
				HttpResponse response = httpClient.execute(new HttpGet(commentRequest));
				ArrayList<HashMap<String, String>> comments = new ArrayList<HashMap<String, String>>();
				HttpEntity entity = null;
				try {
					entity = response.getEntity();
					// A non-200 status or an empty body still calls the listener, with an empty
					// list.
					if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						JSONObject graphData = new JSONObject(EntityUtils.toString(entity));
						if (graphData.has("data")) {
							JSONArray commentArray = graphData.getJSONArray("data");
							int i_end = commentArray.length();
							for (int i = 0; i < i_end; i++) {
			    				final JSONObject currentComment = graphData.getJSONArray("data").getJSONObject(i);
			    				final HashMap<String, String> commentData = new HashMap<String, String>();
			    				commentData.put("timestamp", currentComment.getString("created_time"));
			    				commentData.put("message", currentComment.getString("message"));
			    				commentData.put("user_id", currentComment.getJSONObject("from").getString("id"));
			    				commentData.put("user_name", "");
			    				// Each comment is inserted at index 0, so the list ends in the
			    				// reverse of the order the server returned. user_name is left
			    				// empty.
			    				comments.add(0, commentData);
			    			}
						}
					}
					httpClient.close();
					WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
	    			if(ref != null && ref.get() != null) {
	    				ref.get().facebookComments(((FCModuleDataLink)parameters.get(1)).facebookIdOfObject, comments);
	    			}
				} catch (final IOException e) {
					networkError();
					return;
				}
			} catch (IOException e) {
				networkError();
    			return;
			} catch (JSONException e) {
				networkError();
    			return;
			}
			networkErrorDetected = false;
		}
	}
	/**
	 * Posts the message at index 2 as a comment on the item at index 1.
	 */
	public class FCFacebookComment extends FCFacebookAction {
		public FCFacebookComment(final ArrayList<Object> parameters) {
			super(parameters, true, true);
		}
		
		protected void specificAction() {
			Request commentRequest = new Request(facebookSession, ((FCModuleDataLink)parameters.get(1)).facebookIdOfObject + "/comments");
			Bundle commentParameters = new Bundle();
			commentParameters.putString("message", (String)parameters.get(2));
			commentRequest.setParameters(commentParameters);
			commentRequest.setHttpMethod(HttpMethod.POST);
			Response response = commentRequest.executeAndWait();
			FacebookRequestError error = response.getError();
			try {
				if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
					facebookNotAuthorized();
					return;
				}
				if (error != null) {
					networkError();
					return;
				}
				// Refresh the comment list shortly after posting
				ArrayList<Object> updateParams = new ArrayList<Object>();
				updateParams.add(parameters.get(0));
				updateParams.add(parameters.get(1));
				worker.schedule(FCSocialManager.instance.new FCFacebookGetComments(updateParams), 500, TimeUnit.MILLISECONDS);
			}
			catch (IOException ex) {
				networkError();
				return;
			}
			FlurryAgent.logEvent("Facebook_Comment");
			networkErrorDetected = false;
		}
	}
	/**
	 * Reads the comment count from the summary of the item's comments edge, for the id string at
	 * index 1. It reports -1 when summary or total_count is absent.
	 */
	public class FCFacebookCommentCount extends FCFacebookAction {
		public FCFacebookCommentCount (final ArrayList<Object> parameters) {
			super(parameters, false, false);
		}
		
		protected void specificAction() {
			final Request countRequest = new Request(facebookSession, (String)parameters.get(1) + "/comments");
	         final Bundle bundle = new Bundle();
	         bundle.putString("filter", "stream");
				bundle.putString("summary", "true");
	         countRequest.setParameters(bundle);
	         countRequest.setHttpMethod(HttpMethod.GET);
	         final Response response = countRequest.executeAndWait();
	         final FacebookRequestError error = response.getError();
	         try {
	        	 if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
	            	facebookNotAuthorized();
	            	return;
	            }
	         	if (error != null) {
	         		networkError();
	         		return;
	         	}
	         	GraphObject graphResponse = response.getGraphObject();
	             
	         	JSONObject graphData = graphResponse.getInnerJSONObject();
	         	int resultComment = -1;
	         	try {
					if (graphData.has("summary")) {
						JSONObject commentObj = graphData.getJSONObject("summary");
						if (commentObj.has("total_count")) {
							resultComment = commentObj.getInt("total_count");
						}
					}
				} catch (final JSONException e1) {
					networkError();
					return;
				}
	         	WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
    			if(ref != null && ref.get() != null) {
    				ref.get().facebookCommentCount((String)parameters.get(1), resultComment);
    			}
	         }
	         catch (IOException ex) {
	         	networkError();
	             return;
	         }
	         networkErrorDetected = false;
		}
	}
	/**
	 * Reads a like count by source and type. Index 1 is the item id, 2 the type, 3 the source and
	 * 4 an optional post id. -1 means the count was not found.
	 */
	public class FCFacebookLikeCount extends FCFacebookAction {
		public FCFacebookLikeCount(final ArrayList<Object> parameters) {
			super(parameters, false, false);
		}
		
		protected void specificAction() {
			String type = (String) parameters.get(2);
			String source = (String) parameters.get(3);
			if (source.equals("facebook")) {
				if (type.equals("News")) {
					String postId;
					// Example: "123_456" gives "456". Without "_", indexOf returns -1, so
					// substring(0) keeps the whole id.
					if(((String) parameters.get(4)).length() == 0) {
						postId = (String) parameters.get(1);
						postId = postId.substring(postId.indexOf("_") + 1);
					}
					else {
						postId = (String) parameters.get(4);
					}
					final Request countRequest = new Request(facebookSession, postId + "/likes");
			         final Bundle bundle = new Bundle();
						bundle.putString("summary", "true");
			         countRequest.setParameters(bundle);
			         countRequest.setHttpMethod(HttpMethod.GET);
			         final Response response = countRequest.executeAndWait();
			         final FacebookRequestError error = response.getError();
			         try {
			        	 if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
			            	facebookNotAuthorized();
			            	return;
			            }
			         	if (error != null) {
			         		networkError();
			         		return;
			         	}
			         	GraphObject graphResponse = response.getGraphObject();
			             
			         	JSONObject graphData = graphResponse.getInnerJSONObject();
			         	int resultLike = -1;
			         	try {
							if (graphData.has("summary")) {
								JSONObject summaryObj = graphData.getJSONObject("summary");
								if (summaryObj.has("total_count")) {
									resultLike = summaryObj.getInt("total_count");
								}
							}
						} catch (final JSONException e1) {
							networkError();
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}
			         	WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
		    			if(ref != null && ref.get() != null) {
		    				ref.get().facebookLikeCount((String)parameters.get(1), resultLike);
		    			}
			         }
			         catch (IOException ex) {
			         	networkError();
			             return;
			         }
			         networkErrorDetected = false;
				}
				else if (type.equals("Photos")) {
					final Request countRequest = new Request(facebookSession, "fql");
			        final Bundle requestParameters = new Bundle();
			         requestParameters.putString("q","select like_info from photo where object_id ='" + (String)parameters.get(1) + "'");
			         countRequest.setHttpMethod(HttpMethod.GET);
			         countRequest.setParameters(requestParameters);
			         final Response response = countRequest.executeAndWait();
			         final FacebookRequestError error = response.getError();
			         int resultLike = -1;
			         try {
			        	 // Only this branch checks for a null response or connection before
			        	 // reading the status code.
			        	 if (response != null && response.getConnection() != null && response.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
			            	facebookNotAuthorized();
			            	return;
			            }
			         	if (error != null) {
			         		networkError();
			         		return;
			         	}
			         	GraphObject graphResponse = response.getGraphObject();
			             
			         	JSONObject graphData = graphResponse.getInnerJSONObject();
			         	try {
							if (graphData.has("data")) {
								JSONArray datasObj = graphData.getJSONArray("data");
								JSONObject dataObj = datasObj.getJSONObject(0);
								JSONObject likeInfoObj = dataObj.getJSONObject("like_info");
								resultLike = likeInfoObj.getInt("like_count");
							}
						} catch (final JSONException e1) {
							networkError();
							return;
						}
			         	WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
		    			if(ref != null && ref.get() != null) {
		    				ref.get().facebookLikeCount((String)parameters.get(1), resultLike);
		    			}
			         }
			         catch (IOException ex) {
			         	networkError();
			             return;
			         }
				}
			}
			else {
				final Request countRequest = new Request(facebookSession, "fql");
		         final Bundle requestParameters = new Bundle();
		         requestParameters.putString("q","select total_count from link_stat where url ='" + (String)parameters.get(1) + "'");
		         countRequest.setHttpMethod(HttpMethod.GET);
		         countRequest.setParameters(requestParameters);
		         final Response response = countRequest.executeAndWait();
		         final FacebookRequestError error = response.getError();
		         try {
		        	 if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
		            	facebookNotAuthorized();
		            	return;
		            }
		         	if (error != null) {
		         		networkError();
		         		return;
		         	}
		         	GraphObject graphResponse = response.getGraphObject();
		             
		         	JSONObject graphData = graphResponse.getInnerJSONObject();
		         	int resultLike = -1;
		         	try {
						if (graphData.has("data")) {
							JSONArray datasObj = graphData.getJSONArray("data");
							JSONObject dataObj = datasObj.getJSONObject(0);
							resultLike = dataObj.getInt("total_count");
						}
					} catch (final JSONException e1) {
						networkError();
						return;
					}
		         	WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
	    			if(ref != null && ref.get() != null) {
	    				ref.get().facebookLikeCount((String)parameters.get(1), resultLike);
	    			}
		         }
		         catch (IOException ex) {
		         	networkError();
		             return;
		         }
			}
	         
	         networkErrorDetected = false;
			
		}
	}
	/**
	 * Shares the app's store link on the user's feed. Inheriting from FCFacebookConnect changes
	 * nothing here, because both run and specificAction are overridden.
	 */
	public class FCFacebookShareApp extends FCFacebookConnect {
		public FCFacebookShareApp(ArrayList<Object> parameters) {
			super(parameters);
		}
		
		/**
		 * If a connexion is already scheduled, the request is dropped rather than re-queued. An
		 * open session is enough to post; publish permission is not checked. Otherwise a forced
		 * connexion that asks for publish_stream is queued.
		 */
		public void run() {
			try {
				if(!facebookConnexionTaskScheduled) {
					if(facebookSession != null && facebookSession.isOpened()){
						specificAction();
					}
					else {
						facebookConnexionTaskScheduled = true;
						worker.execute(new FCSocialManagerFacebookConnexion(true, this.getClass(), parameters, true));
					}
				}
			}
			catch (final Exception e) {
			}
		}
		
		protected void specificAction() {
			try {
				 final Request shareRequest = new Request(facebookSession,"me/feed");
				 final Bundle requestParameters = new Bundle();
				 
				 FCModuleDataProfile module = (FCModuleDataProfile) FCAppDataManager.instance.getModuleDataWithType("Profil");
				 String artistName = module.datas().getJSONObject("Profile").getString("ArtistName");
				 String format = FCFoloBoxController.instance.appContext.getString(R.string.share_app_facebook);
				 // The string resource gets two format arguments: the artist name from the
				 // profile, then the store URL.
				 String message = String.format(format, artistName, FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"));
				 
				 requestParameters.putString("message", message);
				 requestParameters.putString("link", FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"));
				 requestParameters.putString("type", "post");
				 shareRequest.setHttpMethod(HttpMethod.POST);
				 shareRequest.setParameters(requestParameters);
				 final Response response = shareRequest.executeAndWait();
				 final FacebookRequestError error = response.getError();
				 try {
					 if (response.getConnection().getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
						facebookNotAuthorized();
						return;
					 }
					 if (error != null) {
						networkError();
						return;
					 }
				 }
				 catch (final IOException ex) {
					 networkError();
					 return;
				 }
			} catch (JSONException e) {
			}
			// Reached after a successful post and also when the profile JSON is missing, in which
			// case nothing was posted. Either way the loader is closed.
			WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
			if(ref != null && ref.get() != null) {
				ref.get().closeLoader();
			}
			networkErrorDetected = false;
		}
		
	}
	/**
	 * Checks whether the user likes the page whose FacebookPageID is in the profile at index 1. An
	 * error response, or an empty data array, is reported as not a fan.
	 */
	public class FCIsFanOfFacebookItem extends FCFacebookAction {
		public FCIsFanOfFacebookItem(final ArrayList<Object> parameters) {
			super(parameters, true, false);
		}
		
		protected void specificAction() {
			try {
				boolean isFan = false;
				String facebookPageId = ((FCModuleDataLinkProfile)parameters.get(1)).moduleData.datas().getJSONObject("Profile").getString("FacebookPageID");
				Request checkFanRequest = new Request(facebookSession, "me/likes/" + facebookPageId);
                Response checkFanResponse = checkFanRequest.executeAndWait();
                
                if(checkFanResponse != null && checkFanResponse.getError() == null) {
                	GraphObject graphResponse = checkFanResponse.getGraphObject();
                	JSONObject graphData = graphResponse.getInnerJSONObject();
                	try {
    					if (graphData.has("data")) {
    						if (graphData.getJSONArray("data").length() > 0)
    							isFan = true;
    					}
    				} catch (final JSONException e1) {
    					networkError();
    					return;
    				}
                }
                WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
            	if(ref != null && ref.get() != null) {
            		ref.get().isFacebookFan(isFan, facebookPageId);
            	}
			} catch (final JSONException e) {
			}
            networkErrorDetected = false;
		}
	}
	
	/**
	 * Reads the page's likes with an unauthenticated Graph GET and reports 0 on any non-200
	 * status.
	 */
	public class FCGetFacebookFanCount extends FCFacebookAction {
		public FCGetFacebookFanCount(final ArrayList<Object> parameters) {
			super(parameters, false, false);
		}
		
		protected void specificAction() {
			int count = 0;
			try {
				String facebookPageId = ((FCModuleDataLinkProfile)parameters.get(1)).moduleData.datas().getJSONObject("Profile").getString("FacebookPageID");
				AndroidHttpClient httpClient = AndroidHttpClient.newInstance("ANDROID");
				StringBuilder urlBuilder = new StringBuilder();
				urlBuilder.append("https://graph.facebook.com/");
				urlBuilder.append(facebookPageId);
				try {
					HttpResponse response = httpClient.execute(new HttpGet(urlBuilder.toString()));
					HttpEntity entity = response.getEntity();
					if (entity != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String data = EntityUtils.toString(entity);
						if (data != null) {
							try {
								JSONObject dataJSON = new JSONObject(data);
								// Only counts above 1 are kept. Example: a page with 1 like is
								// reported as 0.
								if (dataJSON.has("likes") && dataJSON.getInt("likes") > 1) {
									count = dataJSON.getInt("likes");
								}
							} catch (final JSONException e) {
								// A response body that does not parse as JSON calls
								// deleteGeneralFile, and the count stays 0.
								FCAppDataManager.instance.deleteGeneralFile();
							}
						}
					}
				} catch (final IOException e) {
					networkError();
					return;
				}
				
				httpClient.close();
			} catch (final JSONException e1) {
			}
			// The listener is still called with 0 when the profile has no FacebookPageID.
			WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
			if(ref != null && ref.get() != null) {
				ref.get().facebookFanCount(count);
			}
			networkErrorDetected = false;
		}
	}

	/**
	 * Downloads the user's profile picture with the session token and shows it in the ImageView at
	 * index 1.
	 */
	public class FCFacebookSetUserPic extends FCFacebookAction {
		public FCFacebookSetUserPic(final ArrayList<Object> parameters) {
			super(parameters, true, false);
		}
		
		protected void specificAction() {
			try{
				final URL url = new URL("https://graph.facebook.com/me/picture?access_token="+facebookSession.getAccessToken());
		    	try{
		            final InputStream in = url.openStream();
		            final Bitmap pict;
		            final BitmapFactory.Options opts = new BitmapFactory.Options();
		            opts.inScaled = true;
		            // Equal source and target density of 1 mean the bitmap is decoded at its
		            // native size.
		            opts.inDensity = 1;
		            opts.inTargetDensity = 1;
		            opts.inPurgeable = true;
		            pict = BitmapFactory.decodeStream(in, null, opts);
		            // The view is updated on the UI thread. decodeStream returns null for data it
		            // cannot decode, and a null bitmap clears the view.
		            FCFoloBoxController.instance.appContext.runOnUiThread(new Runnable() {
		            	public void run() {
		            		((ImageView) parameters.get(1)).setImageBitmap(pict);
		            	}
		            });
		            in.close();
		        }catch(final IOException e){
		        	networkError();
		        	return;
		        }
			}catch(final MalformedURLException e){
		    	networkError();
		    	return;
		    }
			networkErrorDetected = false;
		}
	}
	/**
	 * Starts a forced connexion, with no publish permission, only when no session is open and none
	 * is scheduled. Forcing ignores an earlier login failure.
	 */
	public class FCFacebookConnect extends FCFacebookAction {
		public FCFacebookConnect(final ArrayList<Object> parameters) {
			super(parameters, true, false);
		}
		
		/**
		 * Once the session opens, the connexion calls the listener's updateStatus and queues a new
		 * FCFacebookConnect. That one finds the session open and does nothing.
		 */
		public void run() {
			try {
				if(!facebookConnexionTaskScheduled) {
					if(!(facebookSession != null && facebookSession.isOpened())) {
						facebookConnexionTaskScheduled = true;
						worker.execute(new FCSocialManagerFacebookConnexion(true, this.getClass(), parameters, false));
					}
				}
			}
			catch (final Exception e) {
			}
		}
		protected void specificAction() {
		}
	}
	public class FCFacebookFollowApp extends FCFacebookAction {
		public FCFacebookFollowApp(final ArrayList<Object> parameters) {
			// needAuth false with needPublish true: the page opens at once only if publish
			// permission is already confirmed. Otherwise the base run() goes through the connexion
			// path first.
			super(parameters, false, true);
		}
		
		protected void specificAction() {
			String facebookPageURL = FCFoloBoxController.foloboxProperties.getProperty("BrasaViaFacebook");
			final Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(facebookPageURL));
			FCFoloBoxController.instance.appContext.startActivity(browserIntent);
			
		}
	}
	/**
	 * Forced, so it builds a new client and signs in even after a failed connection. On success it
	 * clears the failure and asks the listener to refresh its state.
	 */
	public class FCTwitterConnect extends FCTwitterAction {

		public FCTwitterConnect(final ArrayList<Object> parameters) {
			super(parameters, true);
		}
		protected void specificAction() {
			twitterConnexionFailed = false;
			WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
			if(ref != null && ref.get() != null) {
				ref.get().updateStatus();
			}
			// Just connect, do nothing else
		}
	}
	
	/**
	 * Tweets the message at index 2, attaching the link's picture file when it reports one for
	 * source 2.
	 */
	public class FCTwitterShare extends FCTwitterAction {

		public FCTwitterShare(final ArrayList<Object> parameters) {
			super(parameters, false);
		}
		
		protected void specificAction() {
			FCModuleDataLink datalink = (FCModuleDataLink) parameters.get(1);
			String message = (String) parameters.get(2);
			final StatusUpdate statusUpdate = new StatusUpdate(message);
			if (datalink.hasPictureForSource(2)) {
				statusUpdate.setMedia(datalink.pictureFile(2));
			}
			try {
				twitterHelper.updateStatus(statusUpdate);
			}
			catch (final TwitterException ex) {
				if(ex.exceededRateLimitation()) {
	            	twitterRateLimitExceeded();
	            	return;
	            }
	            else if(ex.isCausedByNetworkIssue()) {
	            	networkError();
	            	return;
	            }
				else {
					twitterUnknownError();
					return;
				}
			}
			FlurryAgent.logEvent("Twitter_Tweet");
			networkErrorDetected = false;
		}
	}
	public class FCTwitterFollowApp extends FCTwitterAction {
		public FCTwitterFollowApp(final ArrayList<Object> parameters) {
			super(parameters, false);
			// Setting force after the super call makes this action run even after a failed
			// connection, in the same way as FCTwitterConnect.
			force = true;
		}
		
		protected void specificAction() {
			try {
				// Follows the account named in the app's properties, looked up by screen name.
				twitterHelper.createFriendship(FCFoloBoxController.foloboxProperties.getProperty("BrasaViaTwitterAccount"));
			}
			catch (final TwitterException ex) {
				if(ex.exceededRateLimitation()) {
	            	twitterRateLimitExceeded();
	            	return;
	            }
	            else if(ex.isCausedByNetworkIssue()) {
	            	networkError();
	            	return;
	            }
				else {
					twitterUnknownError();
					return;
				}
			}
			WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
			if(ref != null && ref.get() != null) {
				ref.get().closeLoader();
			}
			networkErrorDetected = false;
		}
	}
	public class FCTwitterShareApp extends FCTwitterAction {
		public FCTwitterShareApp(final ArrayList<Object> parameters) {
			super(parameters, false);
			force = true;
		}
		
		/**
		 * Tweets the app's store link, formatted like the Facebook version from a string resource
		 * and the artist name.
		 */
		protected void specificAction() {
			try {
				FCModuleDataProfile module = (FCModuleDataProfile) FCAppDataManager.instance.getModuleDataWithType("Profil");
				String format = FCFoloBoxController.instance.appContext.getString(R.string.share_app_twitter);
				String artistName = module.datas().getJSONObject("Profile").getString("ArtistName");
				String message = String.format(format, artistName, FCFoloBoxController.foloboxProperties.getProperty("PlayStoreURL"));
				final StatusUpdate statusUpdate = new StatusUpdate(message);
				try {
					twitterHelper.updateStatus(statusUpdate);
				}
				catch (final TwitterException ex) {
					if(ex.exceededRateLimitation()) {
		            	twitterRateLimitExceeded();
		            	return;
		            }
		            else if(ex.isCausedByNetworkIssue()) {
		            	networkError();
		            	return;
		            }
					else {
						twitterUnknownError();
						return;
					}
				}
			} catch (JSONException e) {
				networkError();
				return;
			}
			WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
			if(ref != null && ref.get() != null) {
				ref.get().closeLoader();
			}
			networkErrorDetected = false;
		}
	}
	public class FCTwitterRetweet extends FCTwitterAction {

		public FCTwitterRetweet(final ArrayList<Object> parameters) {
			super(parameters, false);
		}
		
		protected void specificAction() {
			FCModuleDataLink datalink = (FCModuleDataLink) parameters.get(1);
			try {
				// twitterIdOfObject must hold a decimal status id. Any other text fails to parse
				// and shows the network dialog.
				twitterHelper.retweetStatus(Long.parseLong(datalink.twitterIdOfObject));
			}
			catch (final NumberFormatException e) {
				networkError();
				return;
			}
			catch (final TwitterException e) {
				if(e.exceededRateLimitation()) {
	            	twitterRateLimitExceeded();
	            	return;
	            }
	            else if(e.isCausedByNetworkIssue()) {
	            	networkError();
	            	return;
	            }
				else {
					twitterUnknownError();
					return;
				}
			}
			FlurryAgent.logEvent("Twitter_Retweet");
			networkErrorDetected = false;
		}
	}
	public class FCTwitterFollow extends FCTwitterAction {

		public FCTwitterFollow(final ArrayList<Object> parameters) {
			super(parameters, false);
		}
		
		protected void specificAction() {
			try {
				String twitterId = FCAppDataManager.instance.getModuleDataWithType("Profil").datas().getJSONObject("Profile").getString("TwitterId");
				// The profile's TwitterId must be numeric. After a follow succeeds, the cache is
				// updated only while the listener is still alive. Example: a cached 100 followers
				// becomes 101.
				twitterHelper.createFriendship(Long.parseLong(twitterId));
				WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
            	if(ref != null && ref.get() != null) {
            		ref.get().isFollowingTwitter(true);
        			twitterFollowLastCheck = System.currentTimeMillis();
        			twitterFollowLastValue = true;
        			twitterFollowerLastValue++;
            	}
			}
			catch (final NumberFormatException e) {
				networkError();
				return;
			}
			catch (final TwitterException e) {
				if(e.exceededRateLimitation()) {
	            	twitterRateLimitExceeded();
	            	return;
	            }
	            else if(e.isCausedByNetworkIssue()) {
	            	networkError();
	            	return;
	            }
				else {
					twitterUnknownError();
					return;
				}
			}
			catch (final JSONException e) {
				networkError();
				return;
			}
			networkErrorDetected = false;
		}
	}
	public class FCTwitterStopFollow extends FCTwitterAction {

		public FCTwitterStopFollow(final ArrayList<Object> parameters) {
			super(parameters, false);
		}
		
		protected void specificAction() {
			try {
				String twitterId = FCAppDataManager.instance.getModuleDataWithType("Profil").datas().getJSONObject("Profile").getString("TwitterId");
				// After an unfollow succeeds, the cache is updated whether or not the listener
				// still exists. Example: 101 becomes 100.
				twitterHelper.destroyFriendship(Long.parseLong(twitterId));
				WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
				twitterFollowLastCheck = System.currentTimeMillis();
				twitterFollowLastValue = false;
				twitterFollowerLastValue--;
				if(ref != null && ref.get() != null) {
            		ref.get().isFollowingTwitter(false);
            	}
			}
			catch (final NumberFormatException e) {
				networkError();
				return;
			}
			catch (final TwitterException e) {
				if(e.exceededRateLimitation()) {
	            	twitterRateLimitExceeded();
	            	return;
	            }
	            else if(e.isCausedByNetworkIssue()) {
	            	networkError();
	            	return;
	            }
				else {
					twitterUnknownError();
					return;
				}
			}
			catch (final JSONException e) {
				networkError();
				return;
			}
    		networkErrorDetected = false;
		}
	}
	public class FCIsFollowingTwitter extends FCTwitterAction {

		public FCIsFollowingTwitter(final ArrayList<Object> parameters) {
			super(parameters, false);
		}
		
		/**
		 * Cached results are reused for 15 minutes (900000 ms = 15 × 60 × 1000). Example: a check
		 * 10 minutes after the last lookup reports the cached value without a request.
		 */
		public void run() {
			if (System.currentTimeMillis() - twitterFollowLastCheck > 900000) {
				super.run();
			}
			else {
				WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
				if(ref != null && ref.get() != null) {
					ref.get().isFollowingTwitter(twitterFollowLastValue);
				}
			}
		}
		
		protected void specificAction() {
			try {
				boolean isFollowing = false;
				String twitterId = ((FCModuleDataLinkProfile)parameters.get(1)).moduleData.datas().getJSONObject("Profile").getString("TwitterId");
				try {
					ResponseList<Friendship> response = twitterHelper.lookupFriendships(new long[]{Long.parseLong(twitterId)});
					// An empty response reports false and leaves the cache as it was, so the next
					// call queries Twitter again.
					if (response.size() > 0) {
						isFollowing = response.get(0).isFollowing();
						twitterFollowLastCheck = System.currentTimeMillis();
						twitterFollowLastValue = isFollowing;
					}
				}
				catch (final TwitterException e) {
					if(e.exceededRateLimitation()) {
		            	twitterRateLimitExceeded();
		            	return;
		            }
		            else if(e.isCausedByNetworkIssue()) {
		            	networkError();
		            	return;
		            }
					else {
						twitterUnknownError();
						return;
					}
				}
            	WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
            	if(ref != null && ref.get() != null) {
            		ref.get().isFollowingTwitter(isFollowing);
            	}
			}
			catch (final JSONException e) {
				networkError();
				return;
			}
    		networkErrorDetected = false;
		}
	}
	public class FCGetTwitterFollowerCount extends FCTwitterAction {

		public FCGetTwitterFollowerCount(final ArrayList<Object> parameters) {
			super(parameters, false);
		}
		
		/**
		 * Uses the same 15-minute cache as FCIsFollowingTwitter, but for the follower count.
		 */
		public void run() {
			if (System.currentTimeMillis() - twitterFollowerLastCheck > 900000) {
				super.run();
			}
			else {
				WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
				if(ref != null && ref.get() != null) {
					ref.get().twitterFollowerCount(twitterFollowerLastValue);
				}
			}
		}
		
		protected void specificAction() {
			int count = 0;
			try {
				String twitterId = ((FCModuleDataLinkProfile)parameters.get(1)).moduleData.datas().getJSONObject("Profile").getString("TwitterId");
				try {
					ResponseList<User> response = twitterHelper.lookupUsers(new long[]{Long.parseLong(twitterId)});
					// The count and its timestamp are cached only when Twitter returns the user.
					// An empty response reports 0.
					if (response.size() > 0) {
						count = response.get(0).getFollowersCount();
						twitterFollowerLastValue = count;
						twitterFollowerLastCheck = System.currentTimeMillis();
					}
				}
				catch (final NumberFormatException e) {
					networkError();
					return;
				}
				catch (final TwitterException e) {
					if(e.exceededRateLimitation()) {
		            	twitterRateLimitExceeded();
		            	return;
		            }
		            else if(e.isCausedByNetworkIssue()) {
		            	networkError();
		            	return;
		            }
					else {
						twitterUnknownError();
						return;
					}
				}
            	WeakReference<FCSocialManagerListener> ref = (WeakReference<FCSocialManagerListener>) parameters.get(0);
            	if(ref != null && ref.get() != null) {
            		ref.get().twitterFollowerCount(count);
            	}
			}
			catch (final JSONException e) {
				networkError();
				return;
			}
    		networkErrorDetected = false;
		}
	}
	
	
	/**
	 * Opens a mail composer with the link's subject and its share text for source 6. It does not
	 * use the sign-in state and can run on any thread that may start activities.
	 */
	public class FCSendMail implements Runnable {
		private ArrayList<Object> parameters;
		public FCSendMail(ArrayList<Object> parameters) {
			this.parameters = parameters;
		}
		public void run() {
			final Intent mailIntent = new Intent(Intent.ACTION_SEND);
			FCModuleDataLink datalink = (FCModuleDataLink) parameters.get(1);
			mailIntent.setType("message/rfc822");
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, datalink.mailSubject());
			mailIntent.putExtra(Intent.EXTRA_TEXT, datalink.shareTextForSource(6));
			FCFoloBoxController.instance.appContext.startActivity(mailIntent);
		}
	}
	
	/**
	 * Opens the SMS composer with the link's share text for source 7 in the sms_body extra.
	 */
	public class FCSendSMS implements Runnable {
		private ArrayList<Object> parameters;
		public FCSendSMS(ArrayList<Object> parameters) {
			this.parameters = parameters;
		}
		public void run() {
			FCModuleDataLink datalink = (FCModuleDataLink) parameters.get(1);
			final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.putExtra("sms_body", datalink.shareTextForSource(7));
			sendIntent.setType("vnd.android-dir/mms-sms");
			FCFoloBoxController.instance.appContext.startActivity(sendIntent);
		}
	}
	
	
	
}
