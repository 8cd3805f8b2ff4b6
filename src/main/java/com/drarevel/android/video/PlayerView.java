/*
 * A FrameLayout that shows video from a SimpleExoPlayer reached through PlayerProvider, stacks
 * optional overlay layers inflated from ViewStubs, and publishes playback events through an RxJava
 * PublishSubject. Whether playback runs depends on three inputs combined in
 * resumeOrPauseByViewVisibility: the view is shown, it is attached to a window, and its host
 * fragment is visible, the last reported through a headless FragmentObservable lifecycle fragment.
 * Play or resume requests made while hidden are stored in playWhenReady, reset, mCurrentVideoInfo
 * and needReBindPlayer, and replayed when the view becomes visible. Layers and the connectivity
 * receiver turn user or network actions into PlayerIntent values that pass through a chain of
 * IPlayerProcessor instances. ComponentListener turns player callbacks into PlayerEvent values and
 * intents, and a cellular rule holds playback back once the provider's alert has timed out.
 */
package com.drarevel.android.video;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.drarevel.android.video.events.PlayErrorEvent;
import com.drarevel.android.video.events.PlayStateEvent;
import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;
import com.drarevel.android.video.intents.ResponseCodeError;
import com.drarevel.android.video.layers.ISuspendLayer;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Registered as a lifecycle observer of its host fragment in the constructor; onStateChanged then
 * drives provider creation, the network receiver and the fragmentVisible part of the visibility
 * check.
 */
public final class PlayerView extends FrameLayout implements FragmentObservable.LifeCycleObserver {

    /**
     * Default for ctrlTimeoutMs, which is handed to the factory's controller layer; the XML
     * attribute drarevel_video_ctrl_timeout overrides it.
     */
    public static final int DEFAULT_BOTTOM_CTRL_TIMEOUT_MS = 3000;

    /**
     * Bit flags for the drarevel_video_layers attribute and setSuspendFactory. They may be OR-ed
     * together.
     */
    public static final int FLAG_CELLULAR = 0x1 << 3;
    /**
     * The values are 1 for loading, 2 for pause, 4 for error, 8 for cellular and 16 for
     * controller. initLayer tests each bit on its own, so a flag of 3 inflates only the loading
     * and pause layers and 0 inflates none.
     */
    public static final int FLAG_LOADING = 0x1;
    public static final int FLAG_PAUSE = 0x1 << 1;
    public static final int FLAG_ERROR = 0x1 << 2;
    public static final int FLAG_CONTROLLER = 0x1 << 4;

    /**
     * Tag under which the lifecycle fragment is added to an Activity's fragment manager, so
     * PlayerViews in one Activity find and share it.
     */
    private static final String FRAGMENT_TAG = "com.drarevel.android.video";

    // Lifecycle fragments that were added but may not be findable by tag yet, keyed by their fragment manager.
    private static WeakHashMap<FragmentManager, FragmentObservable> pendingFragmentObservers;

    /**
     * Hosts the TextureView at index 0. It is null in edit mode or when the layout lacks
     * movie_video_frame, and most methods check for that.
     */
    private final AspectRatioFrameLayout contentFrame;

    private final ComponentListener componentListener;
    /**
     * Built in code rather than inflated, so that removeSurfaceViewByPlayer and addTextureView can
     * take it out of contentFrame and put it back.
     */
    private final TextureView surfaceView;

    private final SubtitleView subtitleView;
    /**
     * Single output channel for PlayerEvent values: processor events, visibility and playback
     * changes, and player callbacks all end here, and getPlayerEvents exposes it to clients.
     */
    private final PublishSubject<PlayerEvent> outPublishSubject;
    private final BehaviorSubject<PlayerEvent> outBehaviorSubject;
    /**
     * Consulted in order by processPlayerIntent. addPlayerProcessor inserts at the front, so the
     * most recently added processor sees an intent first.
     */
    private final List<IPlayerProcessor> processors;
    /**
     * Shared by every addTextureView call and makes the texture fill contentFrame.
     */
    private final ViewGroup.LayoutParams surfaceViewParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    private BroadcastReceiver netWorkReceiver;
    private PlayerProvider playerProxy;
    /**
     * Only a scratch holder inside setSurfaceTexture; it is cleared straight after use.
     */
    private SurfaceTexture surfaceTextureTmp;
    /**
     * Last playback state seen. onPlayerStateChanged compares against it so it reacts to a
     * transition into ENDED once, rather than to every callback that carries ENDED.
     */
    private int mSavedPlaybackState;
    private int resizeMode;
    private boolean useCellularAlert = false;
    private boolean sensible;
    /**
     * Set when the surface was taken away or a play request arrived while hidden. The next
     * transition to visible then calls playMediaSource again with the stored video.
     */
    private boolean needReBindPlayer = false;

    private float audioVolume = 1.0f;
    private int ctrlTimeoutMs = DEFAULT_BOTTOM_CTRL_TIMEOUT_MS;

    /*True while a player is bound to this view.*/
    private boolean hasPlayer = false;
    private boolean isLayerInit = false;

    /**
     * EMPTY is the no-video sentinel. playMediaSource ignores it, so it is never replayed.
     */
    private VideoInfo mCurrentVideoInfo = VideoInfo.Holder.EMPTY;
    private boolean isCellular = false;
    /**
     * True only while playback is held back by the cellular rule. setIsCellular(false) uses it to
     * resume, and pause clears it.
     */
    private boolean isPausedByCellular = false;
    /**
     * The intended play state. It is kept while the view is hidden so the intent survives until
     * visibility returns.
     */
    private boolean playWhenReady = false;
    /**
     * Reset argument of the last play request made while hidden; it is replayed together with that
     * request.
     */
    private boolean reset = true;
    /**
     * Last result of the visibility check. PLAYER_VISIBLE_CHANGED is published only when it flips.
     */
    private boolean mCurrentVisible = false;
    private boolean fragmentVisible = false;
    // Still reported attached by the framework during onDetachedFromWindow, so kept here.
    private boolean attachedToWindow = false;

    /**
     * Set at the end of the constructor; onVisibilityChanged ignores calls that arrive before
     * this.
     */
    private boolean isInitialed = false;

    /*Observes the host fragment's lifecycle*/
    private FragmentObservable mFragmentObservable;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor no player, subjects or processors are built. The final fields are
        // set to null to satisfy definite assignment, and construction stops there.
        if (this.isInEditMode()) {
            contentFrame = null;
            surfaceView = null;
            subtitleView = null;
            componentListener = null;

            outPublishSubject = null;
            outBehaviorSubject = null;
            processors = null;
            netWorkReceiver = null;
            return;
        }

        this.outPublishSubject = PublishSubject.create();
        this.outBehaviorSubject = BehaviorSubject.create();
        // The BehaviorSubject forwards every event it receives into outPublishSubject.
        this.outBehaviorSubject.asObservable().subscribe(outPublishSubject);

        // Obtained through a static getInstance. Playback control below goes through this
        // provider, and many calls pass this view as the argument.
        this.playerProxy = PlayerProvider.getInstance(context);

        processors = new ArrayList<>(10);

        // Attributes read from XML that we need .
        boolean useDefaultFullScreen = false;
        // Zero means no suspend layers are inflated from XML, which leaves setSuspendFactory free
        // to install them later.
        int suspendViewFlag = 0;
        int contentResizeMode = 0;
        int surfaceGravity = Gravity.CENTER;

        if (attrs != null) {
            // Attributes absent from XML keep the field defaults. sensible defaults to true only
            // on this path, so a view built without attributes keeps false.
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.drarevel_video_VideoPlayerView, 0, 0);
            try {
                audioVolume = a.getFloat(R.styleable.drarevel_video_VideoPlayerView_drarevel_video_volume, audioVolume);
                sensible = a.getBoolean(R.styleable.drarevel_video_VideoPlayerView_drarevel_video_orientation_sensible, true);
                ctrlTimeoutMs = a.getInt(R.styleable.drarevel_video_VideoPlayerView_drarevel_video_ctrl_timeout, ctrlTimeoutMs);
                contentResizeMode = a.getInt(R.styleable.drarevel_video_VideoPlayerView_drarevel_video_resize_mode, 0);

                surfaceGravity = a.getInt(R.styleable.drarevel_video_VideoPlayerView_drarevel_video_surface_gravity, Gravity.CENTER);
                useDefaultFullScreen = a.getBoolean(R.styleable.drarevel_video_VideoPlayerView_drarevel_video_use_default_fullscreen, false);
                suspendViewFlag = a.getInt(R.styleable.drarevel_video_VideoPlayerView_drarevel_video_layers, 0);
                useCellularAlert = a.getBoolean(R.styleable.drarevel_video_VideoPlayerView_drarevel_video_cellular_alert, useCellularAlert);
            } finally {
                a.recycle();
            }
        }

        // Create a player UI.
        int playerLayoutId = R.layout.drarevel_video_player_inner;
        // Inflated with attachToRoot true, so the layout's children become children of this
        // FrameLayout and the findViewById calls below can reach them.
        LayoutInflater.from(context).inflate(playerLayoutId, this, true);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Content frame.
        contentFrame = findViewById(R.id.movie_video_frame);
        componentListener = new ComponentListener();


        if (contentFrame != null) {
            // Resize mode and gravity are applied only when the content frame exists.
            setResizeMode(contentResizeMode);
            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) contentFrame.getLayoutParams());
            if (params != null) {
                params.gravity = surfaceGravity;
            }
        }

        surfaceView = new TextureView(context);

        subtitleView = findViewById(R.id.movie_video_subtitles);
        if (subtitleView != null) {
            // apply default style and text size;
            subtitleView.setUserDefaultStyle();
            subtitleView.setUserDefaultTextSize();
        }

        // listen fragment lifecycle
        mFragmentObservable = bindFragmentObservable(context);
        // Only after this registration can onStateChanged set fragmentVisible. Without
        // fragmentVisible, resumeOrPauseByViewVisibility never reports the view as visible.
        mFragmentObservable.addLifeCycleObserver(this);

        // init suspend Layers
        if (suspendViewFlag > 0) {
            // Flags from XML are installed with the built-in factory, after which
            // setSuspendFactory returns false.
            initLayer(new SuspendFactoryImpl(), suspendViewFlag);
        }

        // Add full screen processor.
        if (useDefaultFullScreen) {
            addPlayerProcessor(new FullScreenProcessor(this, sensible));
        }
        // Add cellular processor.
        if (useCellularAlert) {
            addPlayerProcessor(new NetWorkProcessor());
        }
        // Added last, so InnerProcessor sits at the front of the list, ahead of the network and
        // full-screen processors.
        addPlayerProcessor(new InnerProcessor());
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        isInitialed = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
        // Attaching may make the view visible to the user, which can replay a stored play request.
        resumeOrPauseByViewVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared before the check, so detaching pauses playback while keeping playWhenReady for a
        // later attach.
        attachedToWindow = false;
        resumeOrPauseByViewVisibility();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (isInitialed)
            resumeOrPauseByViewVisibility();
    }

    int getResizeMode() {
        return resizeMode;
    }

    public boolean isPlayerVisible() {
        return mCurrentVisible;
    }

    public FragmentObservable getFragmentObservable() {
        return mFragmentObservable;
    }

    /**
     * Bind fragment to observe the lifecycle
     *
     * @param context please pass a {@link Activity} context
     * @return FragmentObservable
     */
    private FragmentObservable bindFragmentObservable(Context context) {
        // Only an Activity provides a fragment manager here. Any other context gets a standalone
        // FragmentObservable that is never added to a manager.
        if (context instanceof Activity) {
            FragmentManager fm = ((Activity) context).getFragmentManager();
            FragmentObservable fragment = (FragmentObservable) fm.findFragmentByTag(FRAGMENT_TAG);
            if (fragment == null) {
                // If we still didn't find the lifecycle fragment, it may have been
                // added but not committed yet.
                // We check the pending fragments before creating a new one.
                fragment = (pendingFragmentObservers != null ? pendingFragmentObservers.get(fm) : null);
                if (fragment == null) {
                    fragment = new FragmentObservable();
                    if (pendingFragmentObservers == null) {
                        pendingFragmentObservers = new WeakHashMap<>();
                    }
                    // Recorded before the commit, so a second PlayerView built before the
                    // transaction runs reuses this fragment instead of adding a duplicate.
                    pendingFragmentObservers.put(fm, fragment);
                    // commitAllowingStateLoss lets the add go ahead even after the Activity has
                    // saved its state.
                    fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
                    // The pending entry is dropped in a runnable posted to this view; from then
                    // on, lookup relies on findFragmentByTag.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (pendingFragmentObservers != null && pendingFragmentObservers.containsKey(fm)) {
                                pendingFragmentObservers.remove(fm);
                            }
                        }
                    });
                }
            }
            return fragment;
        }
        return new FragmentObservable();
    }

    public void setPauseLayer(ISuspendLayer iSuspendLayer) {
        setSuspendLayer(R.id.movie_video_layer_pause, iSuspendLayer);
    }

    /**
     * Example: on cellular with the alert timed out while playing, pause runs and
     * isPausedByCellular is then set, because pause clears it. A later call with false resumes,
     * and since isCellular is false by then, resume goes through.
     */
    public void setIsCellular(boolean isCellular) {
        this.isCellular = isCellular;
        if (isCellular) {
            // On cellular, pause if the cellular alert has timed out.
            if (isCellularAlertTimeOut() && playWhenReady) {
                pause();
                isPausedByCellular = true;
            }
        } else {
            // Resume the player paused because of cellular when leaving cellular.
            if (isPausedByCellular) resume();
        }
    }

    public boolean isCellularAlertTimeOut() {
        return playerProxy.isCellularAlertTimeOut();
    }

    public void updateCellularAlertEnsureTime() {
        playerProxy.updateCellularAlertTime();
    }

    /**
     * Registered once, and only when the cellular alert is enabled. Every connectivity broadcast
     * becomes a NETWORK intent for the processor chain.
     */
    private void registerNetworkReceiver() {
        if (useCellularAlert && netWorkReceiver == null) {
            netWorkReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    processPlayerIntent(PlayerIntent.Holder.NETWORK);
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().registerReceiver(netWorkReceiver, filter);
        }
    }

    private void unregisterNetworkReceiver() {
        if (netWorkReceiver != null) getContext().unregisterReceiver(netWorkReceiver);
    }

    /**
     * Each set bit inflates one layer from the factory. ctrlTimeoutMs is read here, so it must
     * already hold its final value; the constructor reads it from XML before calling this.
     */
    private void initLayer(ISuspendFactory suspendFactory, int flag) {
        if ((flag & FLAG_CONTROLLER) == FLAG_CONTROLLER) {// Controller Layer
            setSuspendLayer(R.id.movie_video_layer_ctrl, suspendFactory.createCtrlLayer(ctrlTimeoutMs));
        }

        if ((flag & FLAG_LOADING) == FLAG_LOADING) {// Loading Layer
            setSuspendLayer(R.id.movie_video_layer_loading, suspendFactory.createLoadingLayer());
        }

        if ((flag & FLAG_PAUSE) == FLAG_PAUSE) {// Pause Layer
            setSuspendLayer(R.id.movie_video_layer_pause, suspendFactory.createPauseLayer());
        }

        if ((flag & FLAG_ERROR) == FLAG_ERROR) {// Error Layer
            setSuspendLayer(R.id.movie_video_layer_error, suspendFactory.createErrorLayer());
        }

        if ((flag & FLAG_CELLULAR) == FLAG_CELLULAR) {// Cellular suspend layer
            setSuspendLayer(R.id.movie_video_layer_cellular, suspendFactory.createCellularLayer());
        }
        // Marked even if the factory returns null layers, so a factory is applied at most once,
        // counting the one from XML.
        isLayerInit = true;
    }

    /**
     * A null layer, a missing id or a slot that no longer holds a ViewStub leaves the view
     * unchanged. After a stub inflates, findViewById no longer finds that ViewStub under this id.
     */
    private void setSuspendLayer(int suspendViewId, ISuspendLayer suspendLayer) {
        if (suspendLayer == null) {
            return;
        }
        View view = findViewById(suspendViewId);
        if (view != null && view instanceof ViewStub) {
            ViewStub viewStub = (ViewStub) view;
            viewStub.setLayoutResource(suspendLayer.layoutResId());
            // The layer receives this view and its inflated root before its intent stream is read.
            suspendLayer.onViewInflated(PlayerView.this, viewStub.inflate());
            Observable<PlayerIntent> intents = suspendLayer.sendIntents();
            if (intents != null) {
                intents.observeOn(AndroidSchedulers.mainThread());
                // Intents from the layer enter the same processor chain as network and player
                // events.
                intents.subscribe(Utils.create(new Action1<PlayerIntent>() {
                    @Override
                    public void call(PlayerIntent intent) {
                        processPlayerIntent(intent);
                    }
                }));
            }
        }
    }

    /**
     * Returns false when layers were already installed, from XML or by an earlier call, or when
     * the factory is null or the flag is not positive.
     */
    public boolean setSuspendFactory(ISuspendFactory suspendFactory, int flag) {
        if (!isLayerInit && suspendFactory != null && flag > 0) {
            initLayer(suspendFactory, flag);
            return true;
        }
        return false;
    }

    public void setSuspendMiddleLayer(ISuspendLayer suspendLayer) {
        int suspendViewId = R.id.movie_video_suspend_middle;
        setSuspendLayer(suspendViewId, suspendLayer);
    }

    public void setSuspendTopLayer(ISuspendLayer suspendLayer) {
        int suspendViewId = R.id.movie_video_layer_top;
        setSuspendLayer(suspendViewId, suspendLayer);
    }

    public void setControllerLayer(ISuspendLayer suspendLayer) {
        int suspendViewId = R.id.movie_video_layer_ctrl;
        setSuspendLayer(suspendViewId, suspendLayer);
    }

    /**
     * Walks the processors front to back and stops at the first one that returns true. An intent
     * that no processor accepts is dropped.
     */
    private void processPlayerIntent(PlayerIntent intent) {
        if (intent == null) return;
        for (IPlayerProcessor processor : processors) {
            if (processor.process(this, intent)) {
                break;
            }
        }
    }

    /**
     * Each processor's events are relayed to outPublishSubject on the main thread; the method
     * returns this so calls can be chained.
     */
    public PlayerView addPlayerProcessor(IPlayerProcessor processor) {
        if (processor != null) {
            Observable<PlayerEvent> events = processor.sendEvents();
            if (events != null) {
                events.observeOn(AndroidSchedulers.mainThread()).subscribe(Utils.create(new Action1<PlayerEvent>() {
                    @Override
                    public void call(PlayerEvent playerEvent) {
                        outPublishSubject.onNext(playerEvent);
                    }
                }));
            }
            processors.add(0, processor);
        }
        return this;
    }

    /**
     * Replaces the texture listener only when a different one is passed.
     */
    void setSurfaceTextureListener(PlayerProvider.TextureListener textureListener) {
        if (surfaceView != null && surfaceView.getSurfaceTextureListener() != textureListener) {
            surfaceView.setSurfaceTextureListener(textureListener);
        }
    }

    /**
     * When the provider allows reuse, points the TextureView at the provider's texture if it
     * differs from the current one; otherwise nothing changes.
     */
    private void setSurfaceTexture() {
        if (PlayerProvider.canReuseSurfaceView()) {
            surfaceTextureTmp = playerProxy.getSurfaceTexture();
            if (surfaceView != null && surfaceTextureTmp != null && surfaceView.getSurfaceTexture() != surfaceTextureTmp) {
                surfaceView.setSurfaceTexture(surfaceTextureTmp);
            }
            surfaceTextureTmp = null;
        }
    }

    private void addTextureView() {
        if (contentFrame != null && surfaceView != null) {
            // Index 0 keeps the video beneath any other children of the content frame. The parent
            // check makes repeated calls harmless.
            if (surfaceView.getParent() != contentFrame) {// Add surface to the bottom of the content frame.
                setSurfaceTexture();
                contentFrame.addView(surfaceView, 0, surfaceViewParams);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Runs before every draw, so the TextureView picks up the provider's texture as soon as
        // one exists.
        setSurfaceTexture();
        super.dispatchDraw(canvas);
    }

    /**
     * Binds a player to this view: the surface is added, the volume applied and the listeners
     * attached. A null player leaves hasPlayer unchanged.
     */
    void setPlayer(SimpleExoPlayer player) {
        if (player != null) {
            // Add surface to the content frame.
            addTextureView();

            // Seeded with the player's current state, so a player that is already ENDED when bound
            // does not fire an ENDED intent.
            mSavedPlaybackState = player.getPlaybackState();
            player.setVolume(audioVolume);
            player.setTextOutput(componentListener);
            player.addListener(componentListener);
            hasPlayer = true;
        }
    }

    /**
     * Unbinds the player. The surface leaves contentFrame, and needReBindPlayer makes the next
     * transition to visible replay the current video. The player's surface is cleared only when
     * the provider cannot reuse it.
     */
    void removeSurfaceViewByPlayer(SimpleExoPlayer player) {
        if (hasPlayer) {
            contentFrame.removeView(surfaceView);
            needReBindPlayer = true;
            if (player != null) {
                if (!PlayerProvider.canReuseSurfaceView()) {
                    player.clearVideoSurface();
                }
                player.removeListener(componentListener);
                player.clearTextOutput(componentListener);
                // Stops the player directly without touching this view's playWhenReady, so the
                // intent survives for the rebind.
                player.setPlayWhenReady(false);
            }
            hasPlayer = false;
        }
    }

    private void resumeOrPauseByViewVisibility() {
        // All three must hold. For example, a shown and attached view whose fragment is paused
        // counts as hidden.
        boolean visibleToUser = isShown() && attachedToWindow && fragmentVisible;
        if (visibleToUser == mCurrentVisible) {
            return;
        }
        mCurrentVisible = visibleToUser;
        outPublishSubject.onNext(PlayerEvent.Holder.PLAYER_VISIBLE_CHANGED);
        if (!mCurrentVisible) {
            // pause() clears playWhenReady, so it is set back to true here to resume playback once
            // the view is visible again.
            if (playWhenReady) {
                pause();
                playWhenReady = true;
            }
        } else {
            // A pending rebind takes precedence: the whole request is replayed with its stored
            // reset and play flags rather than just resumed.
            if (needReBindPlayer) {
                playMediaSource(mCurrentVideoInfo, reset, playWhenReady);
                needReBindPlayer = false;
            } else if (playWhenReady) {
                resume();
            }
        }
    }

    public void playMediaSource(Uri uri, boolean reset, boolean playWhenReady) {
        if (uri == null)
            return;
        playMediaSource(new VideoInfo(uri), reset, playWhenReady);
    }


    /**
     * Plays the given video once the view is visible; until then the request is kept and replayed.
     */
    public void playMediaSource(final VideoInfo videoInfo, boolean reset, boolean playWhenReady) {
        // Requests for null or the EMPTY sentinel are ignored and leave the current video
        // unchanged.
        if (videoInfo == null || videoInfo == VideoInfo.Holder.EMPTY) {
            return;
        }
        mCurrentVideoInfo = videoInfo;

        // While hidden, only the request is recorded; resumeOrPauseByViewVisibility replays it
        // when the view becomes visible.
        if (!mCurrentVisible) {
            needReBindPlayer = true;
            this.reset = reset;
            this.playWhenReady = playWhenReady;
            return;
        }

        playerProxy.playMediaSource(videoInfo.uri, this, reset);

        // resume can still refuse here under the cellular rule, in which case only
        // isPausedByCellular is set.
        if (playWhenReady) {
            resume();
        } else {
            pause();
        }
        outPublishSubject.onNext(PlayerEvent.Holder.VIDEO_CHANGED);
    }

    /**
     * Clears both the play intent and any cellular hold before telling the provider, so a later
     * setIsCellular(false) will not resume.
     */
    public void pause() {
        isPausedByCellular = false;
        playWhenReady = false;
        outPublishSubject.onNext(PlayerEvent.Holder.PAUSE);
        playerProxy.setPlayWhenReady(this, false);
    }

    public void resume() {
        // On cellular after the alert has timed out, the request is parked as a cellular hold and
        // playWhenReady keeps its previous value.
        if (isCellular && isCellularAlertTimeOut()) {
            isPausedByCellular = true;
            return;
        }
        playWhenReady = true;
        // The player view is not visible.
        if (!mCurrentVisible) {
            return;
        }
        outPublishSubject.onNext(PlayerEvent.Holder.RESUME);
        playerProxy.setPlayWhenReady(this, true);
    }

    public void reStart() {
        playerProxy.reStart(this);
    }

    public void seek(long playPosition) {
        playerProxy.seekTo(this, playPosition);
    }

    /**
     * FIRST_RENDER is published only when the position is below 500, so a frame rendered further
     * into the video is not reported as the first one.
     */
    void onRenderFirstFrame() {
        if (getVideoPosition() < 500) {
            outPublishSubject.onNext(PlayerEvent.Holder.FIRST_RENDER);
        }
    }

    public void throwPlayerException(Throwable e) {
        outPublishSubject.onNext(new PlayErrorEvent(e));
    }

    /**
     * Each call returns a shared stream with null events filtered out. As with any PublishSubject,
     * events published before subscription are not replayed.
     */
    public Observable<PlayerEvent> getPlayerEvents() {
        return outPublishSubject.share()
                .filter(new Func1<PlayerEvent, Boolean>() {
                    @Override
                    public Boolean call(PlayerEvent it) {
                        return it != null;
                    }
                });
    }

    void setAspectRatio(final float videoAspectRatio) {
        if (contentFrame != null) {
            contentFrame.setAspectRatio(videoAspectRatio);
        }
    }

    /**
     * Without a content frame the mode is neither applied nor stored.
     */
    public void setResizeMode(int resizeMode) {
        if (contentFrame != null) {
            contentFrame.setResizeMode(resizeMode);
            this.resizeMode = resizeMode;
        }
    }

    /**
     * Unlike setAudioVolume, this also pushes the value to the provider.
     */
    public void setPlayerVolume(float volume) {
        this.audioVolume = volume;
        if (this.playerProxy != null) {
            this.playerProxy.setPlayerVolume(volume);
        }
    }

    /**
     * Only stores the volume; it is applied to the player when one is bound.
     *
     * @param audioVolume the volume value
     */
    public void setAudioVolume(float audioVolume) {
        this.audioVolume = audioVolume;
    }

    /**
     * @return the volume set by "{@link #setAudioVolume(float)}" or "{@link #setPlayerVolume(float)}"
     */
    public float getAudioVolume() {
        return audioVolume;
    }

    public long getVideoDuration() {
        return playerProxy.getVideoDuration();
    }

    public long getVideoPosition() {
        return playerProxy.getVideoPosition();
    }

    public long getVideoBufferedPosition() {
        return playerProxy.getVideoBufferedPosition();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public boolean isPlaying() {
        return playerProxy.isPlaying(this);
    }

    public boolean isSeekable() {
        return playerProxy.isSeekable();
    }

    public int getPlayerState() {
        return playerProxy.getPlayerState();
    }

    public boolean hasPlayer() {
        return hasPlayer;
    }

    public VideoInfo getCurrentVideoInfo() {
        return mCurrentVideoInfo;
    }

    /**
     * ON_CREATE prepares the provider and registers the network receiver. ON_DESTROY unregisters
     * the receiver, detaches this view from the provider and then destroys the provider, in that
     * order.
     */
    @Override
    public void onStateChanged(FragmentObservable.Event event) {
        switch (event) {
            case ON_CREATE:
                playerProxy.onCreate();
                registerNetworkReceiver();
                break;
            case ON_RESUME:// In multi-window mode visibility follows onStart/onStop instead.
                if (!mFragmentObservable.isInMultiWindowMode()) {
                    fragmentVisible = true;
                    resumeOrPauseByViewVisibility();
                }
                break;
            case ON_START:
                if (mFragmentObservable.isInMultiWindowMode()) {
                    fragmentVisible = true;
                    resumeOrPauseByViewVisibility();
                }
                break;
            case ON_PAUSE:
                if (!mFragmentObservable.isInMultiWindowMode()) {
                    fragmentVisible = false;
                    resumeOrPauseByViewVisibility();
                }
                break;
            case ON_STOP:
                if (mFragmentObservable.isInMultiWindowMode()) {
                    fragmentVisible = false;
                    resumeOrPauseByViewVisibility();
                }
                break;
            case ON_DESTROY:
                unregisterNetworkReceiver();
                playerProxy.onViewDestroyed(this);
                playerProxy.onDestroy();
                break;
        }
    }

    /**
     * Receives callbacks from the bound player; attached in setPlayer and removed in
     * removeSurfaceViewByPlayer.
     */
    private class ComponentListener implements Player.EventListener, TextRenderer.Output {


        // TextRenderer.Output
        @Override
        public void onCues(List<Cue> cues) {
            // Cues go straight to the subtitle view when the layout has one.
            if (subtitleView != null) {
                subtitleView.onCues(cues);
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Every state callback is published, along with whether the current video has a next
            // one.
            outPublishSubject.onNext(new PlayStateEvent(playWhenReady, playbackState, mCurrentVideoInfo.hasNext));
            // The screen stays on only while playback is wanted and the state is BUFFERING or
            // READY, the states strictly between IDLE and ENDED.
            boolean keepScreenOn = playWhenReady && playbackState > Player.STATE_IDLE && playbackState < Player.STATE_ENDED;
            setKeepScreenOn(keepScreenOn);
            if (mSavedPlaybackState != playbackState) {
                mSavedPlaybackState = playbackState;
                // The ENDED intent fires once per transition into ENDED, and only if playback was
                // meant to continue.
                if (playWhenReady && playbackState == Player.STATE_ENDED) {
                    processPlayerIntent(PlayerIntent.Holder.ENDED);
                }
            }
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onPositionDiscontinuity() {
            // PD and TC pass position discontinuities and timeline changes on to clients.
            outPublishSubject.onNext(PlayerEvent.Holder.PD);
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest) {
            outPublishSubject.onNext(PlayerEvent.Holder.TC);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // HTTP status failures from the source are first offered to the processors as a
            // ResponseCodeError with the code and headers. Every error, this one included, is then
            // published.
            if (e != null
                    && e.type == ExoPlaybackException.TYPE_SOURCE
                    && e.getCause() instanceof HttpDataSource.InvalidResponseCodeException) {
                processPlayerIntent(new ResponseCodeError(
                        ((HttpDataSource.InvalidResponseCodeException) e.getCause()).responseCode,
                        ((HttpDataSource.InvalidResponseCodeException) e.getCause()).headerFields));
            }
            //invoke onError callback.
            outPublishSubject.onNext(new PlayErrorEvent(e));
        }

    }
}
