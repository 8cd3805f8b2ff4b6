// Stand-in for ExoPlayer 2's DataSource: opens a URI and tells its length (C.LENGTH_UNSET when unknown).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    long open(Uri uri) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
