// Stand-in for ExoPlayer 2's DefaultHttpDataSourceFactory: its sources open the URI with
// HttpURLConnection and fail with InvalidResponseCodeException on a non-2xx status.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connections set no connect or read timeout, so HttpURLConnection's defaults apply, unlike
 * ExoPlayer, which sets its own default timeouts.
 */
public final class DefaultHttpDataSourceFactory implements HttpDataSource.Factory {
    private final String userAgent;

    public DefaultHttpDataSourceFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public HttpDataSource createDataSource() {
        return new HttpDataSource() {
            private HttpURLConnection connection;

            @Override
            public long open(Uri uri) throws IOException {
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode > 299) {
                    InvalidResponseCodeException e = new InvalidResponseCodeException(responseCode, connection.getHeaderFields());
                    close();
                    throw e;
                }
                long length = connection.getContentLengthLong();
                return length < 0 ? C.LENGTH_UNSET : length;
            }

            @Override
            public void close() {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        };
    }
}
