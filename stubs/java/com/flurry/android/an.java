/*
 * Stand-in for com.flurry.android.an of the Flurry Android Agent: the base of the agent's
 * internal tasks (such as com.flurry.android.e, which starts a session); a() does the task.
 */
package com.flurry.android;

abstract class an {
    public abstract void a();
}
