// Stand-in for ExoPlayer 2's SimpleExoPlayer (2.5 API): keeps play-when-ready, playback state,
// position (it runs on the clock while playing and ready), volume, surface and listeners. It opens
// the media source on a loader thread and reports the result on the thread that made it; it decodes
// nothing: the duration is the timeline's, playback ends when the position reaches it, and a frame
// counts as rendered once ready with a surface.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.TextRenderer;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listeners hear only of timeline, state, error, position discontinuity and first frame here,
 * whereas ExoPlayer's also reports track, loading and video size changes, so onTracksChanged,
 * onLoadingChanged and onVideoSizeChanged are never called.
 */
public class SimpleExoPlayer implements Player {

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<VideoListener> videoListeners = new CopyOnWriteArraySet<>();
    private TextRenderer.Output textOutput;
    private Surface surface;
    private Timeline timeline = Timeline.EMPTY;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private float volume = 1;
    private long positionMs;
    private long positionSetAtMs;
    private int preparation;
    private boolean renderedFirstFrame;
    private final Runnable endAction = new Runnable() {
        @Override
        public void run() {
            setPlaybackState(STATE_ENDED);
        }
    };

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    /**
     * The output is only kept; no cues ever reach it, while ExoPlayer's text renderer passes
     * subtitle cues to it.
     */
    public void setTextOutput(TextRenderer.Output output) {
        textOutput = output;
    }

    public void clearTextOutput(TextRenderer.Output output) {
        if (textOutput == output) {
            textOutput = null;
        }
    }

    public void setVideoSurface(Surface surface) {
        this.surface = surface;
        renderedFirstFrame = false;
        maybeRenderFirstFrame();
    }

    public void clearVideoSurface() {
        surface = null;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    /**
     * Opens the source on a loader thread; a later prepare or release drops the result of an earlier
     * one. A failure reaches the listeners as a source error (an unexpected one when the source
     * itself fails, e.g. none was given), and the player goes idle.
     */
    public void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int current = ++preparation;
        if (resetPosition) {
            setPosition(0);
        }
        if (resetState && !timeline.isEmpty()) {
            timeline = Timeline.EMPTY;
            for (Player.EventListener listener : listeners) {
                listener.onTimelineChanged(timeline, null);
            }
        }
        renderedFirstFrame = false;
        setPlaybackState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Timeline prepared = null;
                Exception error = null;
                try {
                    prepared = mediaSource.prepareSource();
                } catch (IOException | RuntimeException e) {
                    error = e;
                }
                final Timeline result = prepared;
                final Exception failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current == preparation) {
                            onPrepared(result, failure);
                        }
                    }
                });
            }
        }, "ExoPlayer:Loader").start();
    }

    private void onPrepared(Timeline prepared, Exception error) {
        if (error != null) {
            ExoPlaybackException exception = error instanceof IOException
                    ? ExoPlaybackException.createForSource((IOException) error)
                    : ExoPlaybackException.createForUnexpected((RuntimeException) error);
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(exception);
            }
            setPlaybackState(STATE_IDLE);
            return;
        }
        timeline = prepared;
        for (Player.EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, null);
        }
        // Goes straight to ready once the timeline arrives, with no media buffered first as in
        // ExoPlayer's.
        setPlaybackState(STATE_READY);
        maybeRenderFirstFrame();
    }

    private void maybeRenderFirstFrame() {
        if (!renderedFirstFrame && surface != null && playbackState == STATE_READY) {
            renderedFirstFrame = true;
            for (VideoListener listener : videoListeners) {
                listener.onRenderedFirstFrame();
            }
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState != state) {
            setPosition(getCurrentPosition());
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        scheduleEnd();
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endAction);
        if (playWhenReady && playbackState == STATE_READY && getDuration() != C.TIME_UNSET) {
            handler.postDelayed(endAction, getDuration() - getCurrentPosition());
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            setPosition(getCurrentPosition());
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(long positionMs) {
        setPosition(Math.max(0, positionMs));
        if (playbackState == STATE_ENDED) {
            setPlaybackState(STATE_READY);
        } else {
            scheduleEnd();
        }
        for (Player.EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
    }

    private void setPosition(long positionMs) {
        this.positionMs = positionMs;
        positionSetAtMs = SystemClock.elapsedRealtime();
    }

    public long getCurrentPosition() {
        boolean running = playWhenReady && playbackState == STATE_READY;
        long position = positionMs + (running ? SystemClock.elapsedRealtime() - positionSetAtMs : 0);
        return getDuration() != C.TIME_UNSET ? Math.min(position, getDuration()) : position;
    }

    /**
     * Equals the playing position, so nothing is ever reported as buffered ahead, while
     * ExoPlayer's gives how far media has been loaded.
     */
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    public long getDuration() {
        return timeline.durationMs;
    }

    public Timeline getCurrentTimeline() {
        return timeline;
    }

    public int getCurrentWindowIndex() {
        return 0;
    }

    public boolean isCurrentWindowSeekable() {
        return !timeline.isEmpty() && timeline.getWindow(0, new Timeline.Window()).isSeekable;
    }

    public void release() {
        preparation++;
        listeners.clear();
        videoListeners.clear();
        surface = null;
        playbackState = STATE_IDLE;
    }
}
