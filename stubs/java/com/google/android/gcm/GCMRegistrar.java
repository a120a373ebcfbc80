/*
 * Stand-in for com.google.android.gcm.GCMRegistrar of the GCM client helper library (gcm.jar).
 * register() plays the push service: it makes a registration id for the senders
 * ("<senders>.<package>.<random UUID>"), keeps it in the SharedPreferences that
 * getRegistrationId reads, and delivers it to the app as the service would: an Intent with
 * action com.google.android.c2dm.intent.REGISTRATION and extra "registration_id", started on
 * "<package>.GCMIntentService" (what GCMBroadcastReceiver does with it).
 */
package com.google.android.gcm;

import java.util.UUID;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class GCMRegistrar {

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_ERROR = "error";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = TextUtils.join(",", senderIds) + "." + context.getPackageName()
                + "." + UUID.randomUUID().toString().replace("-", "");
        setRegistrationId(context, registrationId);
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        GCMBaseIntentService.runIntentInService(context, intent,
                GCMBroadcastReceiver.getDefaultIntentServiceClassName(context));
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
