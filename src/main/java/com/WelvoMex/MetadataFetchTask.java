package com.WelvoMex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's status from the 7.html page of its server. The listener always gets
 * onLoaded, with StreamInfo.empty() when there is no status; before that, onError(url, -1) when
 * the page could not be fetched, or onError(url, -3) when it held no status line.
 */
public class MetadataFetchTask extends TrackInfoTask<String, StreamInfo> {
    public interface LoadListener {
        void onLoaded(StreamInfo info);

        void onError(String url, int code);
    }

    static final int ERROR_FETCH = -1;
    static final int ERROR_NO_STATUS = -3;

    private final LoadListener listener;
    private String url;
    private int error;

    public MetadataFetchTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... uris) {
        url = uris[0];
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            // Stream servers answer browsers with the page and players with the stream.
            c.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops once 64 KiB are held; the last read may go up to 4 KiB past that.
                for (int n; (n = in.read(buffer)) != -1 && page.size() < 65536; ) page.write(buffer, 0, n);
            }
            StreamInfo info = StreamInfo.parse(page.toString("UTF-8"));
            // A page without a status line still reaches onLoaded, as empty.
            if (info == null) error = ERROR_NO_STATUS;
            return info;
        } catch (IOException | RuntimeException e) {
            // Any failure, including a non-OK HTTP status, counts as ERROR_FETCH.
            error = ERROR_FETCH;
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // onError always comes before onLoaded.
        if (error != 0) listener.onError(url, error);
        listener.onLoaded(info != null ? info : StreamInfo.empty());
    }
}
