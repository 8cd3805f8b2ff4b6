/*
 * Shares one ExoPlayer among many PlayerView instances and gives the player, plus one retained
 * video surface, to whichever view last asked to play. playMediaSource is the entry point: it
 * detaches the previous view, builds the caches and the player on first use, then either prepares
 * a new URI and restores its saved position, or reuses the current one. TextureListener keeps the
 * SurfaceTexture alive across view changes where the platform allows, and setSurfaceTexture wraps
 * it in the Surface the player draws into. Listeners held through weak references feed size,
 * first-frame, error and audio-focus events back to the provider, and onCreate/onDestroy count
 * owners so everything is torn down when the last one leaves.
 */
package com.drarevel.android.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.webkit.WebView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.drarevel.utils.MYSharedPreference;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class PlayerProvider {
    /**
     * Key in the "video" preferences that holds the wall-clock millisecond time of the last
     * cellular-playback confirmation.
     */
    private final String VIDEO_PLAY_IN_CELLULAR_ENSURE = "video_play_in_cellular_ensure";

    private MYSharedPreference sp;

    private SimpleExoPlayer player;

    /**
     * Receives texture callbacks from whichever view is current and owns the SurfaceTexture that
     * is kept across view switches.
     */
    private TextureListener textureListener = new TextureListener();
    /**
     * Last width/height ratio reported by the player, 0 until the first size callback;
     * playMediaSource reapplies it when a view re-attaches to the same URI.
     */
    private float aspectRatio = 0;

    private AudioManager audioManager;
    /**
     * Surface wrapping the retained texture; replaced in setSurfaceTexture and released in
     * disableExoPlayer and onDestroy.
     */
    private Surface mSavedSurface;
    private String userAgent;
    private HttpDataSource.Factory upstream;
    private Cache cache;
    private CacheDataSourceFactory cacheFactory;
    private FileDataSourceFactory fileFactory;
    private ExtractorsFactory extractorsFactory;
    /**
     * Resume positions in milliseconds per URI, written by savePositions and read by getPosition;
     * it exists only after init.
     */
    private Map<Uri, Long> positions;
    /**
     * Scratch window reused by isSeekable so no window is allocated per query.
     */
    private Timeline.Window window = new Timeline.Window();

    /**
     * Number of onCreate calls not yet matched by onDestroy.
     */
    private int activeCount = 0;
    /**
     * Set only by audioFocusChangeListener; while it is false, each play request asks for focus
     * again.
     */
    private boolean hasAudioFocus = false;

    private PlayerView mCurrentVideoView;
    private Uri mCurrentUri;

    private PlayerProvider(Context context) {
        sp = MYSharedPreference.getSharedPreference(context, "video", Context.MODE_PRIVATE);
    }

    /**
     * Held weakly, so once no caller keeps the provider it can be collected and getInstance builds
     * a fresh one with empty positions.
     */
    static WeakReference<PlayerProvider> weakReference = null;

    /**
     * The context is used only when a new instance has to be made; otherwise the live instance is
     * returned unchanged.
     */
    public static PlayerProvider getInstance(Context context) {
        PlayerProvider instance = weakReference != null ? weakReference.get() : null;
        if (instance == null) {
            instance = new PlayerProvider(context);
            weakReference = new WeakReference<>(instance);
        }
        return instance;
    }

    private void init(Context context) {
        // Treats the value as megabytes, converts it to bytes and keeps one fifth: 100 gives
        // 104,857,600 / 5 = 20,971,520 bytes for the least-recently-used evictor.
        int cacheSize = Utils.calculateMemorySize(context) * 1024 * 1024 / 5;
        cache = new SimpleCache(Utils.getCacheDirectory(context, "exo"), new LeastRecentlyUsedCacheEvictor(cacheSize));
        userAgent = getUserAgent(context);
        upstream = new DefaultHttpDataSourceFactory(userAgent);
        // With FLAG_BLOCK_ON_CACHE a read waits for a cache span held by another reader instead of
        // going straight to the network.
        cacheFactory = new CacheDataSourceFactory(cache, upstream, CacheDataSource.FLAG_BLOCK_ON_CACHE);
        fileFactory = new FileDataSourceFactory();
        extractorsFactory = new DefaultExtractorsFactory();
        positions = new HashMap<>();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    }

    /**
     * A throwaway WebView supplies the system browser user agent; any exception while creating it
     * falls back to a fixed string.
     */
    private String getUserAgent(Context context) {
        String userAgent;
        try {
            WebView webView = new WebView(context);
            userAgent = webView.getSettings().getUserAgentString();
        } catch (Exception e) {
            userAgent = "iMovie/video";
        }

        return userAgent;
    }

    /**
     * With reset true the media starts from the beginning; with reset false a new URI resumes from
     * its saved position and the current URI keeps playing where it is.
     */
    public void playMediaSource(Uri uri, PlayerView playerView, boolean reset) {
        // The player's surface is detached from the previous view before the new view takes over.
        if (mCurrentVideoView != playerView && mCurrentVideoView != null) {
            mCurrentVideoView.removeSurfaceViewByPlayer(player);
        }

        this.mCurrentVideoView = playerView;
        // A null view only detaches the old one and leaves the player untouched.
        if (mCurrentVideoView == null) return;

        // A null URI pauses playback but keeps the prepared media and the current URI.
        if (uri == null) {
            if (player != null) {
                player.setPlayWhenReady(false);
            }
            return;
        }

        //创建player
        if (player == null) {
            // Caches, factories and the audio manager are built lazily, before the first player
            // needs them, and only once: a recreated player keeps the saved positions and the cache.
            if (cache == null)
                init(playerView.getContext());
            player = createExoPlayer(playerView.getContext());
        }

        //playerView 配置
        playerView.setSurfaceTextureListener(textureListener);
        playerView.setPlayer(player);

        //播放文件
        MediaSource mediaSource;
        if (!uri.equals(mCurrentUri)) {
            // The retained surface is detached, painted black and reattached so the new media does
            // not show the previous video's last frame; EGL failures here are ignored.
            if (mSavedSurface != null && mSavedSurface.isValid())
                try {
                    player.clearVideoSurface();
                    clearSurface(mSavedSurface);
                    player.setVideoSurface(mSavedSurface);
                } catch (Exception e) {
                    /**
                     * ignore
                     */
                }

            // This must run before mCurrentUri changes, so the old position is stored under the
            // old URI.
            savePositions();
            mCurrentUri = uri;
            mediaSource = buildDataSource(uri);
            player.prepare(mediaSource);
            // For example, with reset false and 42000 stored for this URI, playback seeks to 42000
            // ms; a stored 0 or no entry starts at the beginning.
            if (!reset) {
                long position = getPosition();
                if (position > 0)
                    player.seekTo(position);
            }
        } else {
            // Rebuilds the source with position and state reset when asked to or when the media
            // has ended; otherwise only the stored ratio goes to the newly attached view, since no
            // new size callback will arrive.
            if (reset || player.getPlaybackState() == Player.STATE_ENDED) {
                mediaSource = buildDataSource(mCurrentUri);
                player.prepare(mediaSource, true, true);
            } else {
                playerView.setAspectRatio(aspectRatio);
            }
        }
    }

    private void savePositions() {
        if (mCurrentUri != null && player != null && positions != null) {
            // Ended media is stored as 0, so the next play of that URI starts over instead of
            // landing at the end.
            positions.put(mCurrentUri, player.getPlaybackState() == Player.STATE_ENDED ? 0 : player.getCurrentPosition());
        }
    }

    /**
     * Returns 0 when there is no current URI or no entry for it.
     */
    private long getPosition() {
        if (mCurrentUri != null && positions != null && positions.containsKey(mCurrentUri)) {
            return positions.get(mCurrentUri);
        }
        return 0;
    }

    /**
     * Picks the data source by scheme prefix: "http" (which also matches "https") reads through
     * the cache, "file" reads directly, and any other scheme uses DefaultDataSourceFactory; a null
     * URI or missing scheme yields null.
     */
    private MediaSource buildDataSource(Uri uri) {
        if (uri == null) {
            return null;
        }

        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme)) {
            return null;
        }

        DataSource.Factory factory;
        if (scheme.startsWith("http")) {
            factory = cacheFactory;
        } else if (scheme.startsWith("file")) {
            factory = fileFactory;
        } else {
            // mCurrentVideoView is non-null here because playMediaSource has already returned when
            // the view is null.
            factory = new DefaultDataSourceFactory(mCurrentVideoView.getContext(), userAgent);
        }
        return new ExtractorMediaSource(uri, factory, extractorsFactory, 0, null, null, null, 1024 * 1024);
    }

    /**
     * The ratio is stored even without a view, so a view that attaches later can still receive it.
     */
    private void dispatchAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;

        if (mCurrentVideoView != null && aspectRatio > 0) {
            mCurrentVideoView.setAspectRatio(aspectRatio);
        }
    }

    private void dispatchRenderFirstFrame() {
        if (mCurrentVideoView != null) {
            mCurrentVideoView.onRenderFirstFrame();
        }
    }

    /**
     * Builds the player with adaptive track selection; listeners hold the provider weakly so the
     * player does not keep it alive, and any retained surface is attached so a recreated player
     * draws at once.
     */
    private SimpleExoPlayer createExoPlayer(Context context) {
        // 1. Create a default TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // 2. Create the player
        SimpleExoPlayer player = ExoPlayerFactory.newSimpleInstance(context.getApplicationContext(), trackSelector);
        player.addVideoListener(new VideoListener(this));
        player.addListener(new EventListener(this));

        if (mSavedSurface != null) {
            player.setVideoSurface(mSavedSurface);
        }
        return player;
    }

    /**
     * Drops the player and its Surface, then wraps the retained texture in a fresh Surface (with
     * no player, setSurfaceTexture only creates it) so the next createExoPlayer can attach it;
     * clearing view and URI makes the next playMediaSource start clean.
     */
    private void disableExoPlayer() {
        if (player != null) {
            player.release();
            player = null;
        }

        if (mSavedSurface != null) {
            mSavedSurface.release();
            mSavedSurface = null;
        }

        setSurfaceTexture(textureListener.mSavedSurfaceTexture);

        mCurrentVideoView = null;
        mCurrentUri = null;
    }

    /**
     * Calls from views that are not current are ignored, as in reStart and seekTo.
     */
    public void setPlayWhenReady(PlayerView view, boolean playWhenReady) {
        if (player != null && view == mCurrentVideoView)
            player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Jumps back to 0 only when the current window is seekable.
     */
    public void reStart(PlayerView view) {
        if (view == mCurrentVideoView) {
            if (player != null && player.isCurrentWindowSeekable()) {
                player.seekTo(0);
            }
        }
    }

    public void setPlayerVolume(float volume) {
        if (player != null)
            player.setVolume(volume);
    }

    /**
     * Buffering counts as not playing: the view must be current, play must be requested and the
     * state must be STATE_READY.
     */
    public boolean isPlaying(PlayerView view) {
        return player != null && view == mCurrentVideoView
                && player.getPlayWhenReady() && player.getPlaybackState() == Player.STATE_READY;
    }

    /**
     * The old Surface is released before being replaced; a null texture leaves the player without
     * a surface.
     */
    private void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        if (player != null)
            player.clearVideoSurface();

        if (mSavedSurface != null) {
            mSavedSurface.release();
        }

        mSavedSurface = surfaceTexture != null ? new Surface(surfaceTexture) : null;

        if (player != null && mSavedSurface != null) {
            player.setVideoSurface(mSavedSurface);
        }
    }

    SurfaceTexture getSurfaceTexture() {
        return textureListener.mSavedSurfaceTexture;
    }

    /**
     * From API 18 the SurfaceTexture is kept across views; below it, each view's texture is
     * released together with the view.
     */
    static boolean canReuseSurfaceView() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * A one-shot EGL context draws a single opaque black frame onto the surface and then tears
     * everything down.
     */
    static void clearSurface(Surface surface) {
        if (surface == null) return;

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        egl.eglInitialize(display, null);

        // Asks for an RGBA 8888 OpenGL ES 2 config; the first EGL_NONE ends the attribute list, so
        // the slot after it is not read.
        int[] configAttribs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE, 0,      /* placeholder for recordable [@-3] */
                EGL10.EGL_NONE
        };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only the first matching config is used.
        egl.eglChooseConfig(display, configAttribs, configs, configs.length, numConfigs);
        EGLConfig config = configs[0];
        EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, new int[]{
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        });
        EGLSurface eglSurface = egl.eglCreateWindowSurface(display, config, surface,
                new int[]{
                        EGL10.EGL_NONE
                });

        egl.eglMakeCurrent(display, eglSurface, eglSurface, context);

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // The swap shows the black frame; the surface, the current binding, the context and the
        // display are then released in that order.
        egl.eglSwapBuffers(display, eglSurface);

        egl.eglDestroySurface(display, eglSurface);
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);
    }

    /**
     * Like the position getters below, this returns 0 when there is no player.
     */
    public long getVideoDuration() {
        return player != null ? player.getDuration() : 0;
    }

    public long getVideoPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public long getVideoBufferedPosition() {
        return player != null ? player.getBufferedPosition() : 0;
    }

    /**
     * False without a player or with an empty timeline; otherwise it is the seekable flag of the
     * current window.
     */
    public boolean isSeekable() {
        Timeline timeline = player != null ? player.getCurrentTimeline() : null;
        if (timeline == null || timeline.isEmpty()) {
            return false;
        }

        timeline.getWindow(player.getCurrentWindowIndex(), window);
        return window.isSeekable;
    }

    public void seekTo(PlayerView view, long position) {
        if (player != null && view == mCurrentVideoView) {
            player.seekTo(position);
        }
    }

    /**
     * 0 means no player; the Player.STATE_ constants start at 1, so it cannot be mistaken for one
     * of them.
     */
    public int getPlayerState() {
        if (player != null) {
            return player.getPlaybackState();
        }
        return 0;
    }

    class TextureListener implements TextureView.SurfaceTextureListener {
        private SurfaceTexture mSavedSurfaceTexture;

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A repeated callback with the same texture is ignored; a new texture replaces the
            // retained one and is wrapped in a new Surface.
            if (mSavedSurfaceTexture != surface) {
                if (mSavedSurfaceTexture != null) {
                    //release之后，mSavedSurfaceTexture是无效的
                    mSavedSurfaceTexture.release();
                }

                if (canReuseSurfaceView()) {
                    mSavedSurfaceTexture = surface;
                }

                setSurfaceTexture(surface);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false tells TextureView not to release the texture, so the retained one
            // outlives the view; any other texture is released by TextureView, and the retained
            // reference is cleared if it matches.
            if (canReuseSurfaceView() && surface == mSavedSurfaceTexture) {
                return false;
            } else {
                if (surface == mSavedSurfaceTexture)
                    mSavedSurfaceTexture = null;

                //自动调用release
                return true;
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    }

    //==============================================================================================
    //超过半小时的启示
    //==============================================================================================
    public boolean isCellularAlertTimeOut() {
        // A stored 0 means no confirmation yet, so it counts as timed out; 1800000 ms is 30
        // minutes.
        long alertTime = sp.getLong(VIDEO_PLAY_IN_CELLULAR_ENSURE, 0);
        return (System.currentTimeMillis() - alertTime) > 1800000;
    }

    public void updateCellularAlertTime() {
        sp.putLong(VIDEO_PLAY_IN_CELLULAR_ENSURE, System.currentTimeMillis());
    }

    //==============================================================================================
    //视图移除的处理
    //==============================================================================================
    public void onViewDestroyed(PlayerView playerView) {
        // The position is saved before the URI is cleared, so playing the same URI on another view
        // later takes the new-URI path and resumes.
        if (playerView == mCurrentVideoView && playerView != null) {
            playerView.removeSurfaceViewByPlayer(player);
            mCurrentVideoView = null;
            savePositions();
            mCurrentUri = null;
        }
    }

    //==============================================================================================
    //实例的生命周期 与 长期保持音频焦点
    //==============================================================================================
    public void onCreate() {
        activeCount++;
    }

    public void onDestroy() {
        // For example, after two onCreate calls the first onDestroy leaves 1 and returns; the
        // second reaches 0 and releases everything.
        if (--activeCount > 0) {
            return;
        }
        // Resetting to 0 keeps extra onDestroy calls from driving the count negative.
        activeCount = 0;
        try {
            audioManager.abandonAudioFocus(audioFocusChangeListener);

            if (player != null) {
                savePositions();
                player.release();
                player = null;
                // The next player is idle, so the same URI must take the new-URI path and prepare.
                mCurrentUri = null;
            }

            if (mSavedSurface != null) {
                if (mSavedSurface.isValid()) {
                    mSavedSurface.release();
                }
                mSavedSurface = null;
            }
            // The retained texture is released last because no view owns it any more.
            if (textureListener.mSavedSurfaceTexture != null) {
                textureListener.mSavedSurfaceTexture.release();
                textureListener.mSavedSurfaceTexture = null;
            }
        } catch (Throwable tr) {
            //can't help
        }
    }

    private static class EventListener implements Player.EventListener {

        private WeakReference<PlayerProvider> weakReference;

        public EventListener(PlayerProvider provider) {
            weakReference = new WeakReference<>(provider);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            PlayerProvider provider = weakReference.get();
            if (provider == null) return;


            // Focus is requested on every play request while hasAudioFocus is false.
            if (playWhenReady && !provider.hasAudioFocus) {
                provider.audioManager.requestAudioFocus(provider.audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            PlayerProvider provider = weakReference.get();
            if (provider == null) return;

            if (error == null) {
                return;
            }

            // An unexpected error drops the whole player so the next play rebuilds it; other
            // errors keep the player but save the position and clear the URI, so playing the same
            // URI again re-prepares it and resumes.
            if (error.type == ExoPlaybackException.TYPE_UNEXPECTED) {
                provider.disableExoPlayer();
            } else {
                provider.savePositions();
                provider.mCurrentUri = null;//标示当前的视频已出错
            }
        }

        @Override
        public void onPositionDiscontinuity() {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }
    }

    private static class VideoListener implements SimpleExoPlayer.VideoListener {

        private WeakReference<PlayerProvider> weakReference;

        public VideoListener(PlayerProvider provider) {
            weakReference = new WeakReference<>(provider);
        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            PlayerProvider provider = weakReference.get();
            if (provider == null) return;

            // For example, 1920x1080 with pixel ratio 1 gives 1.777, and 1440x1080 with pixel
            // ratio 1.333 gives about the same; a height of 0 gives 1.
            float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio / height);
            provider.dispatchAspectRatio(aspectRatio);
        }

        @Override
        public void onRenderedFirstFrame() {
            PlayerProvider provider = weakReference.get();
            if (provider == null) return;

            provider.dispatchRenderFirstFrame();
        }
    }

    /**
     * Any change other than permanent loss, transient losses included, counts as having focus;
     * only a permanent loss pauses the current view.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        public void onAudioFocusChange(int focusChange) {
            hasAudioFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS && mCurrentVideoView != null) {
                mCurrentVideoView.pause();
            }
        }
    };
}
