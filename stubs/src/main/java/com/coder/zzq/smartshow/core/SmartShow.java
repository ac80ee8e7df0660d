// Stand-in for the SmartShow library (com.coder.zzq.smartshow), which no registry here serves:
// only the members this app calls. Holds the application context that SmartToast shows with.
package com.coder.zzq.smartshow.core;

import android.app.Application;
import android.content.Context;

public final class SmartShow {
    private static Context sContext;

    private SmartShow() {
    }

    public static void init(Application app) {
        Context context = app.getApplicationContext();
        sContext = context != null ? context : app;
    }

    public static Context getContext() {
        return sContext;
    }
}
