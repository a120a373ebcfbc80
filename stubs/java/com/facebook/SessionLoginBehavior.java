/*
 * Stand-in for com.facebook.SessionLoginBehavior of the Facebook Android SDK 3.x: how the login
 * is asked for (the stand-in asks nobody).
 */
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK,
}
