/*
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x: a plain sign-in service.
 * No login screen is shown: openActiveSession signs in a stand-in user whose access token is
 * STAND_IN_ACCESS_TOKEN and reports OPENING then OPENED (only OPENED when a token is already
 * cached); requestNewPublishPermissions grants what it is asked for and reports
 * OPENED_TOKEN_UPDATED. The callbacks are posted to the main looper, as the SDK did. The token and
 * the granted permissions are cached in SharedPreferences, as the SDK's token cache did, so a
 * later session opens with them.
 * Test hook: setStandInLoginRefused(true) makes the next logins end in CLOSED_LOGIN_FAILED, as
 * when the user cancels.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class Session {

    public static final String STAND_IN_ACCESS_TOKEN = "STAND_IN_ACCESS_TOKEN";

    private static final String CACHE_NAME = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static final String CACHE_TOKEN = "com.facebook.TokenCachingStrategy.Token";
    private static final String CACHE_PERMISSIONS = "com.facebook.TokenCachingStrategy.Permissions";

    private static volatile Session activeSession;
    private static volatile boolean standInLoginRefused;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private volatile SessionState state = SessionState.CREATED;
    private volatile String accessToken;
    private final List<String> permissions = Collections.synchronizedList(new ArrayList<String>());

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class NewPermissionsRequest {
        private final List<String> permissions;
        private SessionDefaultAudience defaultAudience;
        private SessionLoginBehavior loginBehavior;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public final NewPermissionsRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
            this.defaultAudience = defaultAudience;
            return this;
        }

        public final NewPermissionsRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            this.loginBehavior = loginBehavior;
            return this;
        }
    }

    private Session(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Test hook: when true, logins without a cached token fail as if the user cancelled. */
    public static void setStandInLoginRefused(boolean refused) {
        standInLoginRefused = refused;
    }

    public static final Session getActiveSession() {
        return activeSession;
    }

    /** Makes a new active session and opens it; its states go to callback. */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (callback != null) {
            session.callbacks.add(callback);
        }
        activeSession = session;
        session.open();
        return session;
    }

    private void open() {
        SharedPreferences cache = context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE);
        String cachedToken = cache.getString(CACHE_TOKEN, null);
        if (cachedToken != null) {
            accessToken = cachedToken;
            String cachedPermissions = cache.getString(CACHE_PERMISSIONS, "");
            if (cachedPermissions.length() > 0) {
                permissions.addAll(Arrays.asList(cachedPermissions.split(",")));
            }
            postState(SessionState.OPENED, null);
            return;
        }
        postState(SessionState.OPENING, null);
        if (standInLoginRefused) {
            postState(SessionState.CLOSED_LOGIN_FAILED, new Exception("Log in attempt aborted."));
            return;
        }
        accessToken = STAND_IN_ACCESS_TOKEN;
        saveCache();
        postState(SessionState.OPENED, null);
    }

    /** Grants the permissions asked for and reports OPENED_TOKEN_UPDATED. */
    public final void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
        for (String permission : newPermissionsRequest.permissions) {
            if (!permissions.contains(permission)) {
                permissions.add(permission);
            }
        }
        saveCache();
        postState(SessionState.OPENED_TOKEN_UPDATED, null);
    }

    /** The stand-in starts no login activity, so no result is its own. */
    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final String getAccessToken() {
        return accessToken;
    }

    public final List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(permissions));
    }

    private void saveCache() {
        context.getSharedPreferences(CACHE_NAME, Context.MODE_PRIVATE).edit()
                .putString(CACHE_TOKEN, accessToken)
                .putString(CACHE_PERMISSIONS, TextUtils.join(",", permissions))
                .commit();
    }

    private void postState(final SessionState newState, final Exception exception) {
        state = newState;
        final List<StatusCallback> toCall = new ArrayList<StatusCallback>(callbacks);
        handler.post(new Runnable() {
            public void run() {
                for (StatusCallback callback : toCall) {
                    callback.call(Session.this, newState, exception);
                }
            }
        });
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", token:" + accessToken + ", permissions:" + permissions + "}";
    }
}
