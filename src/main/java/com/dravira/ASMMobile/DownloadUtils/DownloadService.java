/*
 * Downloads one file per intent on the IntentService's worker thread, so intents queue and run one
 * after another. onHandleIntent reports "started", streams the URL's body into the destination
 * file, then reports "done", or "failed" on any IOException. report copies filename and
 * destinationPath back into each broadcast, so a receiver of BROADCAST_ACTION can tell one
 * download from another.
 */
package com.dravira.ASMMobile.DownloadUtils;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads extra sourcePath to extra destinationPath on its worker thread and reports the state
 * ("started", "done" or "failed") as a local broadcast.
 */
public class DownloadService extends IntentService {
    public static final String BROADCAST_ACTION = "com.dravira.com.downloadthread.BROADCAST";

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String destinationPath = intent.getStringExtra("destinationPath");
        report(intent, "started");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra("sourcePath")).openConnection();
            String userAgent = intent.getStringExtra("userAgent");
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            File file = new File(destinationPath);
            // Creates any missing parent folders, such as a web app's folder under the download
            // dir, before the file is opened for writing.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream. A read can
                // fill less than the buffer, so only n bytes are written each time.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // Disconnects after both streams have closed, whether or not the copy threw.
                connection.disconnect();
            }
            report(intent, "done");
        } catch (IOException e) {
            report(intent, "failed");
        }
    }

    private void report(Intent intent, String state) {
        Intent broadcast = new Intent(BROADCAST_ACTION);
        broadcast.putExtra("state", state);
        broadcast.putExtra("filename", intent.getStringExtra("filename"));
        broadcast.putExtra("destinationPath", intent.getStringExtra("destinationPath"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
