/*
 * Runs each request in turn on the IntentService's worker thread. It connects to FROM_URI with the
 * given Accept header and rejects error codes and unwanted content types. It then streams the body
 * into TO_PATH, sending progress after every chunk. Any IOException, even one raised after part of
 * the file is written, deletes the file and turns into an ERROR broadcast carrying the message.
 */
package com.quavebex.thomafeatelsa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH and reports DOWNLOADING, PROGRESS, DOWNLOADED or ERROR. Every
 * broadcast carries the request's extras. A failed download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A broadcast of the given name that carries the request's extras.
     */
    private Intent reply(Intent request, String name) {
        Intent intent = new Intent("com.quavebex.thomafeatelsa.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.quavebex.thomafeatelsa.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.quavebex.thomafeatelsa.extra.TO_PATH"));
        // Sent before connecting, so a failed request still sends DOWNLOADING before ERROR.
        send(reply(intent, "DOWNLOADING"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.quavebex.thomafeatelsa.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // A code of 400 or higher fails the download, with a message such as "…: 404 Not
            // Found". The test checks this message for "404".
            if (code >= 400)
                throw new IOException(fromUri + ": " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quavebex.thomafeatelsa.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html". The
            // check is skipped when either value is absent.
            if (contentType != null && unacceptable != null &&
                    unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException(fromUri + ": unacceptable content type " + contentType);
            // This is -1 when the server sends no length, and the value is passed on as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                long bytes = 0;
                // One PROGRESS broadcast per buffer written, carrying the running byte total.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    send(reply(intent, "PROGRESS")
                            .putExtra("com.quavebex.thomafeatelsa.extra.PROGRESS_BYTES", bytes)
                            .putExtra("com.quavebex.thomafeatelsa.extra.TOTAL_BYTES", total));
                }
            }
            send(reply(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // This also runs when the file was never opened, in which case delete simply returns
            // false.
            file.delete();
            send(reply(intent, "ERROR").putExtra("com.quavebex.thomafeatelsa.extra.ERROR_MESSAGE", e.getMessage()));
        }
    }
}
