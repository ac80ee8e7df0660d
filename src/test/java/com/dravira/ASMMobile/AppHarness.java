package com.dravira.ASMMobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.dravira.ASMMobile.Utils.Common.MySession;
import com.dravira.ASMMobile.Utils.HttpRequest.VolleySingleton;
import com.dravira.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs the app under Robolectric against the backend stand-in, started in process on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * This phone must be a member in the data file, or loginSession returns null and no test can
     * sign in.
     */
    protected static final String MEMBER_PHONE = "+85291234567";
    protected BackendServer server;
    protected Context app;

    @Before
    public void startBackend() throws Exception {
        // A new server with fresh in-memory state is created for each test. Port 0 picks a free
        // port.
        server = new BackendServer(BackendServer.defaultDataFile());
        server.start(0);
        // The port changes from test to test, so the service URL property is set again each time.
        System.setProperty("asm.service.url", server.baseUrl());
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Drops the request queue with what a test left in it, so no late answer reaches the next test.
     */
    @After
    public void stopBackend() throws Exception {
        // These field names must match VolleySingleton's private fields, or the lookup throws and
        // the backend is never stopped.
        Field instance = VolleySingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        Object volley = instance.get(null);
        if (volley != null) {
            Field queue = VolleySingleton.class.getDeclaredField("mRequestQueue");
            queue.setAccessible(true);
            RequestQueue requests = (RequestQueue) queue.get(volley);
            requests.cancelAll(request -> true);
            requests.stop();
            // With the instance cleared, the next test builds a new queue aimed at its own server.
            instance.set(null, null);
        }
        server.stop();
    }

    /**
     * Stores a session the backend issued for the member, as a login would.
     */
    protected void logIn(String phone, String site) {
        MySession session = new MySession(app);
        session.setKeySession(server.loginSession(phone));
        session.setKeySecureCode("secure-" + phone);
        session.setKeyMySite(site);
    }

    /**
     * Runs the main looper until the condition holds: answers arrive from Volley's threads.
     */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The short sleep lets Volley's threads deliver before the main looper is run again.
            Thread.sleep(10);
        }
        fail("condition not met in 10 s");
    }
}
