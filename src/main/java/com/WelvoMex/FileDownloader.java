/*
 * Downloads requests one at a time on the IntentService worker thread into the given path, and
 * broadcasts the outcome through send, which copies the request's extras onto each broadcast. A
 * CANCEL is recorded in cancels as soon as it arrives, on the main thread, since its own turn in
 * the queue would come only after the running download. Each download compares its request
 * timestamp with that record before it starts and after every read, deleting the partial file when
 * it stops. A non-empty file already at the path counts as downloaded unless OVERWRITE is set.
 */
package com.WelvoMex;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url at a time into the cache folder for the AudioCacheService, reporting
 * DOWNLOADING, PROGRESS and then DOWNLOADED, CANCELLED or ERROR. A CANCEL for a url stops its
 * download, running or queued, if it was sent after the download was asked for.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.WelvoMex.extra.";
    private static final String BROADCAST = "com.WelvoMex.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.WelvoMex.FileDownloader.action.CANCEL";
    /**
     * With full 8192-byte reads, a 200000-byte file reports PROGRESS at 65536, 131072 and 196608
     * bytes.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** Time of the last CANCEL for each url. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A CANCEL without a timestamp uses the current time, so it stops every download of
            // that url asked for at or before now.
            if (uri != null) cancels.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        // The CANCEL is still queued as usual, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) return;
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        String to = request.getStringExtra(EXTRA + "TO_PATH");
        // A request without a timestamp counts as time 0, so any recorded cancel for its url stops
        // it.
        long requested = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // DOWNLOADING is sent before the cancel check, so a cancelled request reports DOWNLOADING
        // and then CANCELLED.
        send(request, "DOWNLOADING");
        File target = new File(to);
        if (isCancelled(from, requested)) {
            // Whatever is at the target path is deleted, including a file from an earlier
            // download.
            target.delete();
            send(request, "CANCELLED");
            return;
        }
        // A missing file has length 0, so only an existing non-empty file is kept as it is.
        if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && target.length() > 0) {
            send(request, "DOWNLOADED");
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(from + ": HTTP " + connection.getResponseCode());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased: "Audio/MPEG; charset=x" is checked as
            // "audio/mpeg", so the refused list must be lowercase to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException(from + ": refused content type " + type);
            }
            // -1 when the server gives no length; it is passed on as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0, reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled(from, requested)) {
                        // The stream is closed before the delete so the file is no longer held
                        // open; the later close from try-with-resources has no further effect.
                        out.close();
                        target.delete();
                        send(request, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        send(request, "PROGRESS", done, total);
                    }
                }
            }
            send(request, "DOWNLOADED");
        } catch (IOException | RuntimeException e) {
            // A failed download leaves no partial file behind.
            target.delete();
            // A copy of the request carries the message, so the ERROR broadcast still has every
            // request extra.
            Intent error = new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(error, "ERROR");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = cancels.get(uri);
        return cancelled != null && cancelled >= requested;
    }

    private void send(Intent request, String what, long... progress) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get FROM_URI, TO_PATH and the other request extras back, to tell which
        // download the broadcast is about.
        intent.putExtras(request);
        // Only the PROGRESS call passes the two values.
        if (progress.length == 2) {
            intent.putExtra(EXTRA + "PROGRESS_BYTES", progress[0]);
            intent.putExtra(EXTRA + "TOTAL_BYTES", progress[1]);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
