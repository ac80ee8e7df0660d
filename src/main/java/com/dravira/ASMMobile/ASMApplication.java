package com.dravira.ASMMobile;

import android.app.Application;

import com.coder.zzq.smartshow.core.SmartShow;

/**
 * Sets up the libraries that need the application's context.
 */
public class ASMApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any screen, so SmartToast calls elsewhere find the library set up.
        SmartShow.init(this);
    }
}
