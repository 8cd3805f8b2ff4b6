// Stand-in for ExoPlayer 2's FileDataSourceFactory: its sources open a local file (an IOException when missing).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A missing file throws FileNotFoundException directly, where ExoPlayer wraps it in
 * FileDataSourceException.
 */
public final class FileDataSourceFactory implements DataSource.Factory {

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private RandomAccessFile file;

            @Override
            public long open(Uri uri) throws IOException {
                file = new RandomAccessFile(uri.getPath(), "r");
                return file.length();
            }

            @Override
            public void close() throws IOException {
                if (file != null) {
                    file.close();
                    file = null;
                }
            }
        };
    }
}
