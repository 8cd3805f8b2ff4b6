// Stand-in for ExoPlayer 2's ExtractorMediaSource: opens the URI through its data source once and
// gives a one-window timeline, seekable when the length is known; nothing is extracted.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    public interface EventListener {
    }

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
                                int minLoadableRetryCount, Handler eventHandler, EventListener eventListener,
                                String customCacheKey, int continueLoadingCheckIntervalBytes) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Timeline prepareSource() throws IOException {
        DataSource dataSource = dataSourceFactory.createDataSource();
        try {
            return new Timeline(true, dataSource.open(uri) != C.LENGTH_UNSET);
        } finally {
            dataSource.close();
        }
    }
}
