package com.flurry.android;

import android.content.Context;

final class e extends an {
    private boolean forced;
    private Context context;
    private FlurryAgent agent;

    e(FlurryAgent agent, Context context, boolean forced) {
        this.agent = agent;
        this.context = context;
        this.forced = forced;
    }

    @Override
    public final void a() {
        // The first call runs only while agent.t is false; the second always runs with the stored
        // flag.
        if (!agent.t) {
            FlurryAgent.access$2400(agent, context);
        }

        FlurryAgent.access$3300(agent, context, forced);
    }
}
