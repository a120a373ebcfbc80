/*
 * Stand-in for com.facebook.SessionDefaultAudience of the Facebook Android SDK 3.x: who sees
 * what the app publishes.
 */
package com.facebook;

public enum SessionDefaultAudience {
    FRIENDS,
}
