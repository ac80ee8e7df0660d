// Stand-in for the SmartShow library (com.coder.zzq.smartshow), which no registry here serves:
// only the members this app calls. Shows an android.widget.Toast with the context given to
// SmartShow.init, on the main thread whichever thread calls it.
package com.coder.zzq.smartshow.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.coder.zzq.smartshow.core.SmartShow;

public final class SmartToast {
    private static Toast sLast;

    private SmartToast() {
    }

    public static void success(CharSequence msg) {
        show(msg);
    }

    public static void info(CharSequence msg) {
        show(msg);
    }

    private static void show(final CharSequence msg) {
        final Context context = SmartShow.getContext();
        if (context == null) {
            throw new IllegalStateException("SmartShow.init(Application) has not been called");
        }
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (sLast != null) {
                    sLast.cancel();
                }
                sLast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                sLast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
