package com.dravira.ASMMobile.Utils.Common;

import android.content.Context;

import java.io.File;

/**
 * Where the app keeps its caches.
 */
public class CacheManager {
    /**
     * The class has no fields, so all callers share this one instance.
     */
    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * The web view's cache folder in the app's cache dir, created if missing.
     */
    public String getWebViewCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "webview");
        // The result of mkdirs is ignored; the path is returned even if the folder could not be
        // made.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
