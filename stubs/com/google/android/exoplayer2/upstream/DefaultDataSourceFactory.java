// Stand-in for ExoPlayer 2's DefaultDataSourceFactory: its sources open any other URI through the
// ContentResolver (content, android.resource, file).
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Every URI, http included, is opened through the ContentResolver and the user agent is ignored,
 * unlike ExoPlayer, which picks a source by scheme.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private InputStream stream;

            @Override
            public long open(Uri uri) throws IOException {
                stream = context.getContentResolver().openInputStream(uri);
                if (stream == null) {
                    throw new FileNotFoundException(uri.toString());
                }
                return C.LENGTH_UNSET;
            }

            @Override
            public void close() throws IOException {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            }
        };
    }
}
