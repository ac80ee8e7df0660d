/*
 * Starts push handling by calling init on the shared PushTargetManager with the given context.
 */
package com.dravira.ASMMobile.Utils;

import android.app.Activity;
import android.content.Context;

import com.dravira.pushmaster.PushTargetManager;

public class RegisterDevice {
    public void registerDevice(Activity activity, Context context){
        PushTargetManager targetPush = PushTargetManager.getInstance();
        targetPush.init(context);
    }
}
