package com.dravira.ASMMobile;

/**
 * Build settings of a release build (the Gradle build wrote this class; this Maven build keeps it
 * as a source file).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dravira.ASMMobile";
    /**
     * Test builds talk to the test servers over plain http and may ask for a domain account.
     */
    public static final boolean TEST = false;
    /**
     * The app's service; a run points the app at another one with -Dasm.service.url=...
     */
    public static final String SERVICE_URL = "https://apps.example/ASMService/ASMService.svc/";
}
