/*
 * Stand-in for com.flurry.android.FlurryAgent of the Flurry Android Agent (analytics). Nothing is
 * sent anywhere: onStartSession runs the agent's session task (com.flurry.android.e) on the
 * calling thread, and the events given to logEvent are kept in memory.
 * Test hooks: loggedEvents() (the event names in the order logged), sessionApiKey() (the key of
 * the started session, or null) and reset().
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public final class FlurryAgent {

    private static final FlurryAgent agent = new FlurryAgent();
    private static final List<String> events = new ArrayList<String>();

    /** True once the agent has been initialised (read by e). */
    boolean t;
    private String apiKey;
    private String sessionApiKey;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        synchronized (agent) {
            agent.apiKey = apiKey;
            new e(agent, context, false).a();
        }
    }

    public static void logEvent(String eventId) {
        synchronized (events) {
            events.add(eventId);
        }
    }

    /** Initialises the agent once. */
    static void access$2400(FlurryAgent agent, Context context) {
        agent.t = true;
    }

    /** Starts the session of the key given to onStartSession. */
    static void access$3300(FlurryAgent agent, Context context, boolean forced) {
        agent.sessionApiKey = agent.apiKey;
    }

    /** Test hook: the names of the events logged so far, oldest first. */
    public static List<String> loggedEvents() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    /** Test hook: the API key of the started session, or null before any. */
    public static String sessionApiKey() {
        synchronized (agent) {
            return agent.sessionApiKey;
        }
    }

    /** Test hook: forgets the events and the session. */
    public static void reset() {
        synchronized (events) {
            events.clear();
        }
        synchronized (agent) {
            agent.t = false;
            agent.apiKey = null;
            agent.sessionApiKey = null;
        }
    }
}
