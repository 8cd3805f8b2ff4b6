/*
 * Hosts a video player inside a React Native view. It inflates the player layout, attaches a
 * control layer and two processors to the PlayerView, and turns player intents and events into
 * MovieVideoPlayerEvent objects sent to JavaScript through the UIManager event dispatcher.
 * Commands from JavaScript arrive as public methods such as start, pause, seek and setVolume,
 * which forward to the control layer or the PlayerView. The player parts are built in init only
 * when the current activity is usable; otherwise those fields stay null, and the methods that
 * touch them check for null and do nothing. A Choreographer frame callback lays out the children
 * by hand on every frame, and the host lifecycle callbacks start and stop it.
 */
package com.drarevel.android.mrn.component.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.drarevel.android.mrn.R;
import com.drarevel.android.video.AspectRatioFrameLayout;
import com.drarevel.android.video.FullScreenProcessor;
import com.drarevel.android.video.IPlayerProcessor;
import com.drarevel.android.video.PlayerView;
import com.drarevel.android.video.VideoInfo;
import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;
import com.drarevel.android.video.intents.ProgressIntent;
import com.drarevel.android.video.layers.PauseLayer;
import com.drarevel.utils.DimenUtils;
import com.drarevel.utils.NetworkUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Registers itself as a lifecycle listener in the constructor, so host resume, pause and destroy
 * reach it until onDropInstance removes it.
 */
public class MoviePlayerContainer extends FrameLayout implements LifecycleEventListener {

    /**
     * Marker for an unknown time, equal to Long.MIN_VALUE + 1; getTime turns it into 0, while the
     * duration sent with progress events turns it into -1.
     */
    private static final long TIME_UNSET = -9223372036854775807L;
    /**
     * Set once setCenterView installs a pause layer, so later calls are ignored.
     */
    private boolean hasSetCenterView = false;
    private static final String TAG = MoviePlayerContainer.class.getSimpleName();
    private ThemedReactContext mReactContext;
    /**
     * Assigned only in the constructor; init inflates with it and onBackPressed may finish it, so
     * it is not refreshed if the host activity changes.
     */
    private Activity mCurrentActivity;

    private FrameLayout mPlayerContainer;

    private FullScreenProcessor mFullScreenProcessor;
    private PlayerView mPlayerView;
    private MovieMrnPlayerCtrlLayer mrnControlLayer;

    /**
     * This and mRenderFrame run the per-frame manual layout; both stay null when init returns
     * early, which the lifecycle callbacks check.
     */
    private Choreographer mChoreographer;
    private Choreographer.FrameCallback mRenderFrame;

    /**
     * Mirrors the last SCALE_MAX or SCALE_MIN event received while the screen was on, and
     * exitFullScreen reads it.
     */
    private boolean isFullScreen;

    public MoviePlayerContainer(ThemedReactContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        reactContext.addLifecycleEventListener(this);
        mCurrentActivity = null != reactContext ? reactContext.getCurrentActivity() : null;
        init();
    }

    private void init() {
        // With no usable activity nothing is inflated and every player field stays null, which is
        // why the public methods null-check them.
        if (isActivityInvalid(mCurrentActivity)) {
            return;
        }
        LayoutInflater.from(mCurrentActivity).inflate(R.layout.movie_mrn_player, this, true);
        mPlayerContainer = findViewById(R.id.player_container);
        // A null listener still marks the container clickable, so taps on it are consumed instead
        // of passing to views behind it.
        mPlayerContainer.setOnClickListener(null);
        mPlayerView = findViewById(R.id.player_view);
        mPlayerView.setVisibility(VISIBLE);
        //自适应模式
        mPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        mFullScreenProcessor = new FullScreenProcessor(mPlayerView, false);
        mChoreographer = Choreographer.getInstance();
        // Each frame, every child is measured to exactly this container's size and laid out at
        // 0,0, and global-layout listeners are notified. The callback reposts itself, so it runs
        // every frame until onHostPause or onDropInstance removes it.
        mRenderFrame = new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // Children are forced to exactly the container's last measured size, so a
                // container measured at 0x0 gives 0x0 children.
                int width = MoviePlayerContainer.this.getMeasuredWidth();
                int height = MoviePlayerContainer.this.getMeasuredHeight();
                for (int i = 0; i < MoviePlayerContainer.this.getChildCount(); i++) {
                    View child = MoviePlayerContainer.this.getChildAt(i);
                    child.measure(
                            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                }
                // The manual layout does not go through requestLayout, so global-layout listeners
                // are notified explicitly.
                MoviePlayerContainer.this.getViewTreeObserver().dispatchOnGlobalLayout();
                // Relayout the children again on the next frame.
                MoviePlayerContainer.this.mChoreographer.postFrameCallback(this);
            }
        };
        // Starts the layout loop at once; onHostResume may post it again, but it removes it first.
        if (null != mChoreographer && null != mRenderFrame) {
            mChoreographer.postFrameCallback(mRenderFrame);
        }

        mrnControlLayer = new MovieMrnPlayerCtrlLayer(PlayerView.DEFAULT_BOTTOM_CTRL_TIMEOUT_MS);
        // Seek start and stop in the control layer are forwarded to JavaScript as separate events.
        mrnControlLayer.setSeekStateChangeListener(new MovieMrnPlayerCtrlLayer.OnSeekStateChangeListener() {
            @Override
            public void onSeekStart() {
                notifyStateChanged(MovieVideoPlayerEventType.STATE_SEEK_START);
            }

            @Override
            public void onSeekStop() {
                notifyStateChanged(MovieVideoPlayerEventType.STATE_SEEK_STOP);
            }
        });

        mPlayerView.setControllerLayer(mrnControlLayer);
        mPlayerView.addPlayerProcessor(mFullScreenProcessor);
        // Translates player intents into JavaScript events; RETRY is the only intent acted on
        // natively, by replaying the current video.
        mPlayerView.addPlayerProcessor(new IPlayerProcessor() {
            @Override
            public boolean process(PlayerView playerView, PlayerIntent intent) {
                if (intent instanceof ProgressIntent) {
                    ProgressIntent progressIntent = (ProgressIntent) intent;
                    // Example: a progress of 61499 ms becomes (61499 + 500) / 1000 = 61 seconds,
                    // 61500 ms becomes 62, and TIME_UNSET becomes 0.
                    int progress = getTime(progressIntent.progress);
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putInt("progress", progress);
                    // Duration is rounded the same way (125400 ms gives 125), but an unknown
                    // duration is sent as -1, unlike progress, which falls to 0.
                    writableMap.putInt("duration", TIME_UNSET == mPlayerView.getVideoDuration() ? -1 : (int) ((mPlayerView.getVideoDuration() + 500) / 1000));
                    notifyStateChanged(MovieVideoPlayerEventType.STATE_PROGRESS_CHANGE, writableMap);
                } else if (intent == PlayerIntent.Holder.CTRL_SHOW) {
                    //ctrlLayer 显示
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putBoolean("isCtrlShow", true);
                    notifyStateChanged(MovieVideoPlayerEventType.STATE_CTRL_STATE_CHANGE, writableMap);
                } else if (intent == PlayerIntent.Holder.CTRL_HIDE) {
                    //ctrlLayer 隐藏
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putBoolean("isCtrlShow", false);
                    notifyStateChanged(MovieVideoPlayerEventType.STATE_CTRL_STATE_CHANGE, writableMap);
                } else if (intent == PlayerIntent.Holder.PAUSE) {
                    // 手动暂停
                    notifyStateChanged(MovieVideoPlayerEventType.STATE_PAUSED);
                } else if (intent == PlayerIntent.Holder.PLAY) {
                    // 手动播放
                    notifyStateChanged(MovieVideoPlayerEventType.STATE_PLAY);
                } else if (intent == PlayerIntent.Holder.ENDED) {
                    // 播放结束
                    notifyStateChanged(MovieVideoPlayerEventType.STATE_PLAYBACK_COMPLETED);
                } else if (intent == PlayerIntent.Holder.RESTART) {
                    // 重新播放
                    notifyStateChanged(MovieVideoPlayerEventType.STATE_RESTART);
                } else if (intent == PlayerIntent.Holder.RETRY) {
                    // 播放失败点击重试
                    VideoInfo mediaSourceVideoInfo = mPlayerView.getCurrentVideoInfo();
                    // Replays the current source without resetting the position and with playback
                    // on; if getCurrentVideoInfo returns null, nothing happens.
                    if (null != mediaSourceVideoInfo) {
                        mPlayerView.playMediaSource(mediaSourceVideoInfo, false, true);
                    }
                }
                // Returns false for every intent, whether it was handled or not.
                return false;
            }

            @Override
            public Observable<PlayerEvent> sendEvents() {
                return null;
            }
        });

        // Events are handled on the main thread, where isFullScreen is also read and events are
        // dispatched.
        mPlayerView.getPlayerEvents().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<PlayerEvent>() {
            @Override
            public void call(PlayerEvent event) {
                if (event == PlayerEvent.Holder.SCALE_MAX) {
                    // While the screen is off, scale changes are dropped: isFullScreen keeps its
                    // old value and JavaScript gets no event.
                    if (!checkIsScreenOn()) {//检测屏幕是否点亮
                        return;
                    }
                    isFullScreen = true;
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putBoolean("isFullScreen", true);
                    notifyStateChanged(MovieVideoPlayerEventType.STATE_SCREEN_STATECHANGE, writableMap);
                } else if (event == PlayerEvent.Holder.SCALE_MIN) {
                    if (!checkIsScreenOn()) {//检测屏幕是否点亮
                        return;
                    }
                    isFullScreen = false;
                    WritableMap writableMap = Arguments.createMap();
                    writableMap.putBoolean("isFullScreen", false);
                    notifyStateChanged(MovieVideoPlayerEventType.STATE_SCREEN_STATECHANGE, writableMap);
                }
            }
        });
    }

    /**
     * 检测屏幕是否点亮
     *
     * @return true:亮屏  false:锁屏
     */
    private boolean checkIsScreenOn() {
        // Defaults to true when no context or PowerManager is available, so scale events are then
        // still reported.
        if (null == mReactContext)
            return true;
        PowerManager powerManager = (PowerManager) mReactContext.getSystemService(Context.POWER_SERVICE);
        if (null != powerManager)
            return powerManager.isScreenOn();
        return true;
    }

    /**
     * 右侧更多操作区域
     *
     * @param info 区域文字，null或""的时候清空
     */
    public void inflateMoreContainer(String info) {
        if (null == mrnControlLayer)
            return;
        //清空
        if (TextUtils.isEmpty(info)) {
            mrnControlLayer.inflateMoreContainer(null, null);
            return;
        }
        //注入
        TextView textView = new TextView(mReactContext);
        textView.setText(info);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.setMargins(DimenUtils.dp2px(12), 0, DimenUtils.dp2px(12), 0);
        mrnControlLayer.inflateMoreContainer(textView, layoutParams);
        // The click target is the view the control layer placed the text into, so the whole area
        // responds; if the text was not attached, the text view itself takes the click.
        View parentView = (ViewGroup) textView.getParent();
        if (null == parentView) {
            parentView = textView;
        }
        parentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies JavaScript; no native action is taken for this click.
                notifyStateChanged(MovieVideoPlayerEventType.STATE_MORE_CLICK);
            }
        });
    }

    /**
     * 右侧静音区域
     *
     * @param visible 是否可见
     * @param isMute  是否点击静音
     */
    public void inflateMuteContainer(boolean visible, final boolean isMute) {
        if (null == mrnControlLayer) {
            return;
        }
        //清空
        if (!visible) {
            mrnControlLayer.inflateMuteContainer(null, null);
            return;
        }
        //注入
        ImageView imageView = new ImageView(mReactContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.setMargins(DimenUtils.dp2px(12), 0, DimenUtils.dp2px(12), 0);
        // The icon is set after the view is handed over; isMute true shows the mute drawable.
        mrnControlLayer.inflateMuteContainer(imageView, layoutParams);
        imageView.setImageResource(isMute ? R.drawable.movie_mute : R.drawable.movie_not_mute);
        // As in inflateMoreContainer, the click goes to the enclosing area when there is one.
        View parentView = (ViewGroup) imageView.getParent();
        if (null == parentView) {
            parentView = imageView;
        }
        parentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isMute is the state captured at inflation: when muted, the volume goes to 1 and
                // isMute false is reported, otherwise the volume goes to 0 and true is reported.
                // The captured value does not change on click, so each click sends the same values
                // until this method is called again with the new state.
                setVolume(isMute ? 1 : 0);
                WritableMap writableMap = Arguments.createMap();
                writableMap.putBoolean("isMute", !isMute);
                notifyStateChanged(MovieVideoPlayerEventType.STATE_FULL_SCREEN_MUTE_STATE_CHANGE, writableMap);
            }
        });
    }

    /**
     * Rounds milliseconds to the nearest whole second, with halves going up for non-negative
     * input; the int cast holds up to about 68 years of seconds.
     */
    private static int getTime(long timeMs) {
        if (timeMs == TIME_UNSET) {
            timeMs = 0;
        }
        long totalSeconds = (timeMs + 500) / 1000;
        return (int) (totalSeconds);
    }

    /**
     * Any Throwable from dispatching is logged and swallowed, so a failed dispatch never
     * propagates into the player callbacks or click handlers that call this.
     */
    public void notifyStateChanged(MovieVideoPlayerEventType eventType) {
        try {
            if (null == mReactContext) {
                return;
            }
            dispatchEvent(mReactContext, eventType, null);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Same as the one-argument form, but sends extras as the event payload.
     */
    public void notifyStateChanged(MovieVideoPlayerEventType eventType, WritableMap extras) {
        try {
            if (null == mReactContext) {
                return;
            }
            dispatchEvent(mReactContext, eventType, extras);
        } catch (Throwable e) {
            Log.e(TAG, e.toString());
        }
    }

    protected void dispatchEvent(ReactContext reactContext, MovieVideoPlayerEventType eventType,
                                 WritableMap extras) {
        // This view's id is used as the event target, so listeners on this component in JavaScript
        // receive it.
        final int viewId = getId();
        MovieVideoPlayerEvent event = MovieVideoPlayerEvent.obtain(viewId, eventType, extras);
        reactContext.getNativeModule(UIManagerModule.class)
                .getEventDispatcher()
                .dispatchEvent(event);
    }

    /**
     * videoInfo must be non-null because its name is read. With onlyWifi, playback starts only
     * when playWhenReady is set and the network is wifi; otherwise playWhenReady decides alone.
     * reset plays the video from 0; otherwise it resumes where it was left.
     */
    public void start(VideoInfo videoInfo, boolean playWhenReady, boolean onlyWifi, boolean reset) {
        if (null == mPlayerView) {
            return;
        }
        mPlayerView.setVisibility(VISIBLE);
        // The title is stored as a view tag keyed by ctrl_title.
        mPlayerView.setTag(R.id.ctrl_title, videoInfo.name);
        boolean isWifiNetWork = true;
        if (onlyWifi) {
            // 仅wifi下自动播放
            isWifiNetWork = NetworkUtils.isWifi(getContext());
        }
        // Example: with playWhenReady true and onlyWifi true on a mobile network, the third
        // argument is false, so the video loads without starting.
        mPlayerView.playMediaSource(videoInfo, reset, playWhenReady && isWifiNetWork);
    }


    public void onBackPressed() {
        // The full-screen processor gets the back press first, e.g. to leave full screen; only if
        // it does not consume it is the activity involved.
        if (null != mFullScreenProcessor && mFullScreenProcessor.onBackPressed()) {
            return;
        }
        if (null != mCurrentActivity && !mCurrentActivity.isFinishing()) {
            // An activity implementing MovieMrnBackPressListener handles the back press itself;
            // any other activity that is not already finishing is finished.
            if (mCurrentActivity instanceof MovieMrnBackPressListener) {
                ((MovieMrnBackPressListener) mCurrentActivity).onMrnBackPressed();
            } else {
                mCurrentActivity.finish();
            }
        }
    }

    public void exitFullScreen() {
        // Acts only when the last recorded scale event was SCALE_MAX; the full-screen processor's
        // back handling performs the exit.
        if (isFullScreen && null != mFullScreenProcessor) {
            mFullScreenProcessor.onBackPressed();//退出全屏状态
        }
    }

    public void fullScreen() {
        if (null == mrnControlLayer) {
            return;
        }
        mrnControlLayer.fullScreen();
    }

    public void restart() {
        if (null == mrnControlLayer) {
            return;
        }
        mrnControlLayer.restart();
    }

    public void pause() {
        if (null == mrnControlLayer) {
            return;
        }
        mrnControlLayer.pause();
    }

    public void seek(int position) {
        if (null == mrnControlLayer) {
            return;
        }
        mrnControlLayer.seek(position);
    }

    public void resume() {
        if (null == mrnControlLayer) {
            return;
        }
        // Resuming maps to the control layer's start, not to this class's start(VideoInfo, ...),
        // so no source is reloaded.
        mrnControlLayer.start();
    }

    public void setVolume(float volume) {
        if (null == mrnControlLayer) {
            return;
        }
        mrnControlLayer.setVolume(volume);
    }


    /**
     * isDestroyed exists only from API 17, so older versions check finishing alone; a null
     * activity always counts as invalid.
     */
    public static boolean isActivityInvalid(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return null == activity || activity.isDestroyed() || activity.isFinishing();
        } else {
            return null == activity || activity.isFinishing();
        }
    }

    /**
     * 使用默认控制组件
     *
     * @param useCtrl 是否使用默认控制组件
     */
    public void useDefaultCtrl(boolean useCtrl) {
        if (null == mrnControlLayer) {
            return;
        }
        mrnControlLayer.useDefaultCtrl(useCtrl);
    }

    public void setCenterView(int type) {
        //仅设置一次
        if (!hasSetCenterView) {
            if (null != mPlayerView) {
                // Type 0 installs the default PauseLayer and type 1 installs GuessPauseLayer; any
                // other value changes nothing and leaves the flag unset, so a later call can still
                // choose a layer.
                if (type == 0) {
                    mPlayerView.setPauseLayer(new PauseLayer());
                    hasSetCenterView = true;
                } else if (type == 1) {
                    mPlayerView.setPauseLayer(new GuessPauseLayer());
                    hasSetCenterView = true;
                }
            }
        }
    }

    /**
     * Removes the lifecycle listener and the frame callback, so a dropped view is no longer laid
     * out every frame.
     */
    public void onDropInstance() {
        if (null != mReactContext) {
            mReactContext.removeLifecycleEventListener(this);
        }
        onHostPause();
    }

    @Override
    public void onHostResume() {
        // Each host resume asks the full-screen processor to hide navigation.
        if (null != mFullScreenProcessor) {
            mFullScreenProcessor.hideNavigation();
        }
        if (null != mChoreographer && null != mRenderFrame) {
            // Removing before posting keeps only one pending copy of the callback, so a resume
            // after the constructor's post does not run the layout twice per frame.
            mChoreographer.removeFrameCallback(mRenderFrame);
            mChoreographer.postFrameCallback(mRenderFrame);
        }
    }

    @Override
    public void onHostPause() {
        if (null != mChoreographer && null != mRenderFrame) {
            // Stops the self-reposting layout loop; only onHostResume starts it again.
            mChoreographer.removeFrameCallback(mRenderFrame);
        }
    }

    @Override
    public void onHostDestroy() {
        // Destroy is handled as a drop: the listener is removed and the frame loop is stopped.
        onDropInstance();
    }
}
