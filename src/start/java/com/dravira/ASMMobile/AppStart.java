/*
 * Runs the app end to end on this machine under Robolectric. It starts the BackendServer from its
 * default data file and points the app at it through the asm.service.url property that
 * VolleySingleton.getAbsoluteUrl reads, then builds MainActivity. If the launcher starts another
 * activity, such as the login screen when no session is stored, that activity is built from the
 * same intent. The visible texts of the resulting screen are then printed. The server is stopped
 * in finally, even when a step throws.
 */
package com.dravira.ASMMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravira.ASMMobile.Activity.MainActivity;
import com.dravira.stub.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: the backend stand-in on 127.0.0.1 (port from -Dasm.port, else a
 * free one), then the launcher activity under Robolectric against it. Prints the screen that shows
 * and its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(BackendServer.defaultDataFile());
        // Integer.getInteger gives 0 when asm.port is missing or is not a valid integer.
        server.start(Integer.getInteger("asm.port", 0));
        // Set before any activity is built, because getAbsoluteUrl reads the property on each
        // call; a request made earlier would go to the build's address.
        System.setProperty("asm.service.url", server.baseUrl());
        try {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            // Only one hop is followed; an activity that the second screen starts is not built.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // The target is loaded by the class name in the intent and built with that same
                // intent, so its extras reach the new screen.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                settle();
            }
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            printTexts(screen.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /**
     * Lets the service's answers arrive and run.
     */
    private static void settle() throws InterruptedException {
        // About one second in all: 50 rounds of running the main looper's queued tasks, each
        // followed by a 20 ms sleep, so answers from Volley's worker threads can post back before
        // the next round.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint instead of its text, so an empty input still shows
            // what it asks for.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
