// Stand-in for ExoPlayer 2.x (outside library not served at this API): reads a URL over HTTP(S).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Unlike ExoPlayer, failures surface as plain IOException rather than HttpDataSourceException or
 * InvalidResponseCodeException, and no transfer events are sent. The returned length comes
 * straight from the Content-Length header, which HttpURLConnection reports as -1 when it is
 * absent. close only disconnects the connection.
 */
public class DefaultHttpDataSource implements DataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;

    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;

    private volatile HttpURLConnection connection;
    private InputStream inputStream;
    private Uri uri;

    public DefaultHttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long open(Uri uri, long position) throws IOException {
        this.uri = uri;
        int responseCode;
        try {
            URL url = new URL(uri.toString());
            for (int redirects = 0; ; redirects++) {
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                connection = c;
                c.setConnectTimeout(connectTimeoutMillis);
                c.setReadTimeout(readTimeoutMillis);
                c.setInstanceFollowRedirects(false);
                c.setRequestProperty("User-Agent", userAgent);
                if (position > 0) {
                    c.setRequestProperty("Range", "bytes=" + position + "-");
                }
                responseCode = c.getResponseCode();
                String location = c.getHeaderField("Location");
                if (responseCode < 300 || responseCode > 399 || location == null || redirects == MAX_REDIRECTS) {
                    break;
                }
                URL next = new URL(url, location);
                if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                    throw new IOException("Redirect across protocols to " + next);
                }
                c.disconnect();
                url = next;
            }
            if (responseCode >= 200 && responseCode <= 299) {
                inputStream = connection.getInputStream();
            }
        } catch (IOException e) {
            close();
            throw new IOException("Unable to connect to " + uri, e);
        }
        if (responseCode < 200 || responseCode > 299) {
            close();
            throw new IOException("Response code: " + responseCode, new IOException("HTTP " + responseCode + " from " + uri));
        }
        return connection.getContentLengthLong();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            int read = inputStream.read(buffer, offset, length);
            return read == -1 ? C.RESULT_END_OF_INPUT : read;
        } catch (IOException e) {
            throw new IOException("Unable to read from " + uri, e);
        }
    }

    @Override
    public void close() {
        HttpURLConnection c = connection;
        connection = null;
        if (c != null) {
            c.disconnect();
        }
    }
}
