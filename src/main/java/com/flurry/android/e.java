package com.flurry.android;

import android.content.Context;

final class e extends an {
    private boolean b;
    private Context a;
    private FlurryAgent c;

    e(FlurryAgent agent, Context context, boolean forced) {
        this.c = agent;
        this.a = context;
        this.b = forced;
    }

    @Override
    public final void a() {
        // The first call runs only while c.t is false; the second always runs with the stored
        // flag.
        if (!c.t) {
            FlurryAgent.access$2400(c, a);
        }

        FlurryAgent.access$3300(c, a, b);
    }
}
