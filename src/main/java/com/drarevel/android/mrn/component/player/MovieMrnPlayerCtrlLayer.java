/*
 * Player control overlay that turns taps, seek-bar drags and touches into PlayerIntent values
 * pushed through one PublishSubject, and redraws itself from PlayerEvent values handled on the
 * main thread. Show, hide, playback, next, back and scale requests only emit intents; the matching
 * events (CTRL_SHOW, SCALE_MAX, play-state events and the like) then update visibility, button
 * levels and text. The image level of the playback and scale buttons doubles as the current play
 * and size state that onClick reads back. onViewInflated must run first, since it binds every view
 * and subscribes to events. A self-reposting runnable refreshes progress about once a second while
 * playing, and another hides the controls after the timeout.
 */
package com.drarevel.android.mrn.component.player;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.drarevel.android.mrn.R;
import com.drarevel.android.video.PlayerView;
import com.drarevel.android.video.Utils;
import com.drarevel.android.video.events.PlayStateEvent;
import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;
import com.drarevel.android.video.intents.ProgressIntent;
import com.drarevel.android.video.intents.SeekIntent;
import com.drarevel.android.video.layers.ISuspendLayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import java.util.Formatter;
import java.util.Locale;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class MovieMrnPlayerCtrlLayer implements ISuspendLayer, View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, View.OnTouchListener {


    /**
     * Single outlet for every intent this layer emits, exposed through sendIntents.
     */
    private final PublishSubject<PlayerIntent> playerIntentSubject;

    private ImageButton nextButton;
    private ImageButton playbackButton;
    private ImageButton scaleButton;
    private ImageButton backButton;
    private TextView titleView;
    private TextView durationView;
    private TextView positionView;
    private RelativeLayout moreContainerView;
    private RelativeLayout muteContainerView;

    private PlayerView playerView;
    private View ctrlView;
    private SeekBar timeBar;

    /**
     * MIN_LEVEL marks paused or small screen and MAX_LEVEL marks playing or full screen, as set by
     * updatePlayback and updateScaleButton; onClick reads the level back to pick an intent.
     */
    private final int MIN_LEVEL = 0;
    private final int MAX_LEVEL = 1;

    /**
     * Set from SCALE_MAX and SCALE_MIN events; the next button can show only while this is true.
     */
    private boolean isFull = false;

    /**
     * hide() emits CTRL_HIDE rather than hiding the view, so the view disappears only when that
     * event arrives.
     */
    private final Runnable hideAction = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * updateProgress reposts this runnable while playing, which forms the periodic refresh.
     */
    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    private boolean useDefaultCtrl = true;
    private final StringBuilder formatBuilder;
    private final Formatter formatter;
    /**
     * Auto-hide delay in milliseconds; zero or negative turns auto-hide off.
     */
    private final int showTimeoutMs;

    private OnSeekStateChangeListener seekStateChangeListener;

    public MovieMrnPlayerCtrlLayer(int timeoutMillis) {
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        showTimeoutMs = timeoutMillis;
        playerIntentSubject = PublishSubject.create();
    }

    @Override
    public int layoutResId() {
        return R.layout.movie_mrn_player_layer_ctrl;
    }

    @Override
    public void onViewInflated(PlayerView playerView, View suspendView) {
        this.playerView = playerView;
        this.ctrlView = suspendView;

        initSuspendLayout(ctrlView);

        // findViewById searches ctrlView, so ctrlView has to be stored before these lookups.
        durationView = findViewById(R.id.ctrl_duration);
        positionView = findViewById(R.id.ctrl_position);

        moreContainerView = findViewById(R.id.ctrl_more_layout);
        muteContainerView = findViewById(R.id.ctrl_mute_layout);

        playbackButton = findViewById(R.id.ctrl_playback);
        nextButton = findViewById(R.id.ctrl_next);

        backButton = findViewById(R.id.ctrl_back);
        titleView = findViewById(R.id.ctrl_title);
        timeBar = findViewById(R.id.ctrl_progress);
        scaleButton = findViewById(R.id.ctrl_scale);

        playbackButton.setImageLevel(MIN_LEVEL);
        scaleButton.setImageLevel(MIN_LEVEL);

        // updateSeekable later enables the bar when the player reports the video seekable.
        timeBar.setEnabled(false); // 目前默认不可拖动

        ctrlView.setOnTouchListener(this);
        // A touch on the player toggles the controls, and a touch on ctrlView only restarts the
        // hide timer (see onTouch).
        playerView.setOnTouchListener(this);

        subscribePlayerEvents();

        initListeners();
    }


    /**
     * getLayoutParams must already return params, so the inflated view has to have been added to a
     * parent.
     */
    private void initSuspendLayout(View suspendView) {
        ViewGroup.LayoutParams params = suspendView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        suspendView.setLayoutParams(params);
    }

    private void subscribePlayerEvents() {
        playerView.getPlayerEvents().observeOn(AndroidSchedulers.mainThread()).
                subscribe(Utils.create(new Action1<PlayerEvent>() {
                    @Override
                    public void call(PlayerEvent playerEvent) {
                        if (playerEvent == PlayerEvent.Holder.SCALE_MAX) {
                            backButton.setVisibility(View.VISIBLE);
                            titleView.setVisibility(View.VISIBLE);
                            updateScaleButton(true);
                        } else if (playerEvent == PlayerEvent.Holder.SCALE_MIN) {
                            backButton.setVisibility(View.GONE);
                            titleView.setVisibility(View.GONE);
                            updateScaleButton(false);
                        } else if (playerEvent == PlayerEvent.Holder.VIDEO_CHANGED) {
                            updateNext();
                        } else if (playerEvent == PlayerEvent.Holder.TC) {
                            updateSeekable();
                            updateProgress();
                        } else if (playerEvent == PlayerEvent.Holder.PD) {
                            updateSeekable();
                            updateProgress();
                        } else if (playerEvent instanceof PlayStateEvent) {
                            PlayStateEvent playStateEvent = (PlayStateEvent) playerEvent;
                            // Calling updateProgress here starts or stops the refresh chain,
                            // because it reposts itself only while playing.
                            MovieMrnPlayerCtrlLayer.this.updatePlayback(playStateEvent.playWhenReady, playStateEvent.state);
                            updateProgress();
                        } else if (playerEvent == PlayerEvent.Holder.CTRL_SHOW) {
                            ctrlView.setVisibility(View.VISIBLE);
                            // The title is read from a tag on playerView under the ctrl_title id
                            // and has to be a String or null.
                            titleView.setText((String) playerView.getTag(R.id.ctrl_title));
                            updateSeekable();
                            updateProgress();

                            // Each show restarts the auto-hide countdown.
                            hideAfterTimeout();
                        } else if (playerEvent == PlayerEvent.Holder.CTRL_HIDE) {
                            ctrlView.setVisibility(View.GONE);
                            // Cancels any pending auto-hide so it cannot send a second CTRL_HIDE
                            // for controls already hidden.
                            removeCallBacks(hideAction);
                        }
                    }
                }));
    }

    @Override
    public Observable<PlayerIntent> sendIntents() {
        return playerIntentSubject.share();
    }

    public boolean isVisible() {
        return ctrlView != null && ctrlView.getVisibility() == View.VISIBLE;
    }

    /**
     * Text and bar are redrawn only while the controls are visible, but a ProgressIntent carrying
     * the position is always emitted.
     */
    public void updateProgress() {
        if (playerView == null || ctrlView == null) { // control layer is not inited
            return;
        }
        long duration = playerView.getVideoDuration();
        long position = playerView.getVideoPosition();
        long bufferedPosition = playerView.getVideoBufferedPosition();
        if (isVisible()) {
            updateProgress(duration, position, bufferedPosition);
        }

        playerIntentSubject.onNext(new ProgressIntent(position));
        // Removing the pending refresh first keeps one refresh chain however many events call this
        // method.
        removeCallBacks(updateProgressAction);

        if (playerView.isPlaying()) {
            // playerView is playing, update progress action
            long delayMs;
            // Example: duration 10,000 and position 9,400 give 600, so the next refresh lands at
            // the end; position 2,000 gives 8,000, capped to 1,000. A position past the duration
            // is clamped to 0.
            long longDelay = duration - position;
            longDelay = longDelay < 0 ? 0 : longDelay;
            // at most one second until the next update, or the remaining time if shorter
            delayMs = longDelay > 1000L ? 1000L : longDelay;
            playerView.postDelayed(updateProgressAction, delayMs);
        }
    }

    public void updatePlayback(boolean playWhenReady, int playState) {
        if (playerView == null || ctrlView == null) { // control layer is not inited
            return;
        }

        // state 4: playback has ended
        boolean showPlay = playWhenReady && playState != Player.STATE_ENDED;
        // onClick treats MIN_LEVEL as paused, so a tap then sends PLAY, or RESTART if playback has
        // ended.
        playbackButton.setImageLevel(showPlay ? MAX_LEVEL : MIN_LEVEL);
    }

    public void updateScaleButton(boolean isFullScreen) {
        isFull = isFullScreen;
        if (scaleButton != null) {
            scaleButton.setImageLevel(isFull ? MAX_LEVEL : MIN_LEVEL);
        }

        // A change of screen size can show or hide the next button, so it is recomputed here.
        updateNext();
    }

    public void updateNext(boolean hasNext) {
        if (nextButton != null) {
            nextButton.setVisibility(hasNext && isFull ? View.VISIBLE : View.GONE);
        }

    }

    private void updateNext() {
        if (playerView != null) {
            // Called on VIDEO_CHANGED and after each scale change, using the current video's
            // hasNext flag.
            updateNext(playerView.getCurrentVideoInfo().hasNext);
        }
    }

    public void show() {
        if (!useDefaultCtrl) { // 开发者不使用层代管控制
            return;
        }

        // The view is made visible in the CTRL_SHOW branch of subscribePlayerEvents, not here.
        playerIntentSubject.onNext(PlayerIntent.Holder.CTRL_SHOW);
    }

    public void hide() {
        playerIntentSubject.onNext(PlayerIntent.Holder.CTRL_HIDE);
    }

    private void updateProgress(long duration, long position, long bufferedPosition) {
        if (ctrlView == null) { // control layer is not inited
            return;
        }
        durationView.setText(getStringForTime(formatBuilder, formatter, duration));
        positionView.setText(getStringForTime(formatBuilder, formatter, position));
        if (timeBar != null) {
            // The bar works in whole seconds with truncation: duration 125,700 ms gives max 125,
            // while the text rounds to 02:06.
            timeBar.setMax((int) (duration / 1000));
            timeBar.setProgress((int) (position / 1000));
            timeBar.setSecondaryProgress((int) (bufferedPosition / 1000));
        }
        forceRequestLayout();
    }

    private void forceRequestLayout() {
        if (ctrlView != null && ctrlView.getVisibility() == View.VISIBLE) {
            ctrlView.requestLayout();
        }
    }

    public void updateSeekable() {
        if (ctrlView == null || playerView == null) { // control layer is not inited
            return;
        }
        timeBar.setEnabled(playerView.isSeekable());
    }

    private void hideAfterTimeout() {
        if (showTimeoutMs > 0) {
            // Removing first makes repeated shows or touches push the deadline back instead of
            // stacking hides.
            removeCallBacks(hideAction);
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    private void hideAfterTimeoutImmediately() {
        removeCallBacks(hideAction);
        // Even with zero delay the hide runs on a later pass of the view's message queue, not
        // inside this call.
        postDelayed(hideAction, 0);
    }

    private void postDelayed(Runnable r, long delayMs) {
        // While ctrlView is detached nothing is posted or removed.
        if (ctrlView != null && ViewCompat.isAttachedToWindow(ctrlView)) {
            ctrlView.postDelayed(r, delayMs);
        }
    }

    private void removeCallBacks(Runnable r) {
        if (ctrlView != null && ViewCompat.isAttachedToWindow(ctrlView)) {
            ctrlView.removeCallbacks(r);
        }
    }

    private void initListeners() {
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }
        if (playbackButton != null) {
            playbackButton.setOnClickListener(this);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        if (timeBar != null) {
            timeBar.setOnSeekBarChangeListener(this);
        }
        if (scaleButton != null) {
            scaleButton.setOnClickListener(this);
        }
    }

    /**
     * Returns null until onViewInflated has stored ctrlView; the generic return type lets callers
     * assign without a cast.
     */
    protected <T extends View> T findViewById(int id) {
        if (ctrlView == null) {
            return null;
        }
        return ctrlView.findViewById(id);
    }

    @Override
    public void onClick(View v) {
        if (v == playbackButton) {

            PlayerIntent intent;
            Drawable drawable = playbackButton.getDrawable();
            boolean isPlay = drawable.getLevel() == MIN_LEVEL;

            if (isPlay) { // 当前是暂停状态

                int state = playerView.getPlayerState();
                if (state == Player.STATE_ENDED) { // 已经结束
                    intent = PlayerIntent.Holder.RESTART;
                } else { // 未结束
                    intent = PlayerIntent.Holder.PLAY;
                }
            } else { // 当前是播放状态
                intent = PlayerIntent.Holder.PAUSE;
            }

            playerIntentSubject.onNext(intent);
        } else if (v == nextButton) { // 此时已全屏
            playerIntentSubject.onNext(PlayerIntent.Holder.NEXT);
        } else if (v == scaleButton) {

            PlayerIntent intent;
            Drawable drawable = scaleButton.getDrawable();
            // The level follows the last SCALE_MAX or SCALE_MIN event through updateScaleButton.
            boolean isSmall = drawable.getLevel() == MIN_LEVEL;

            if (isSmall) { // 当前是最小化状态
                intent = PlayerIntent.Holder.FULL;
            } else { // 当前是最大化状态
                intent = PlayerIntent.Holder.SHRINK;
            }

            playerIntentSubject.onNext(intent);

        } else if (v == backButton) { // 此时已全屏
            playerIntentSubject.onNext(PlayerIntent.Holder.SHRINK);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (positionView != null) {
            positionView.setText(getStringForTime(formatBuilder, formatter, progress * 1000L));
            forceRequestLayout();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops auto-hide so the controls stay up while the user drags.
        removeCallBacks(hideAction);

        if (seekStateChangeListener != null) {
            seekStateChangeListener.onSeekStart();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        hideAfterTimeout();

        // Progress is in seconds, so 42 becomes a seek to 42,000 ms.
        playerIntentSubject.onNext(new SeekIntent(((long) seekBar.getProgress()) * 1000));

        if (seekStateChangeListener != null) {
            seekStateChangeListener.onSeekStop();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == ctrlView) {
            hideAfterTimeout();
        } else if (v == playerView) {
            // Only ACTION_DOWN toggles, so one gesture toggles once; returning false below leaves
            // the touch unconsumed for the views' own handling.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (isVisible()) {
                    hide();
                } else {
                    show();
                }
            }
        }
        return false;
    }

    // formats milliseconds as mm:ss, or h:mm:ss when at least one hour
    public static String getStringForTime(StringBuilder builder, Formatter formatter, long timeMs) {
        // C.TIME_UNSET, ExoPlayer's marker for an unknown time, is shown as 00:00.
        if (timeMs == C.TIME_UNSET) { // unset time
            timeMs = 0;
        }
        // Adding 500 rounds to the nearest second: 3,725,400 ms gives 3,725 s, shown as 1:02:05,
        // and 59,600 ms gives 60 s, shown as 01:00.
        long totalSeconds = (timeMs + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        // The formatter appends into builder, so clearing it stops earlier results from prefixing
        // this one; the formatter has to write into this builder.
        builder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    public void start() {
        playerIntentSubject.onNext(PlayerIntent.Holder.PLAY);
    }

    public void pause() {
        playerIntentSubject.onNext(PlayerIntent.Holder.PAUSE);
    }

    public void seek(int seekToSecond) {
        long duration = playerView != null ? playerView.getVideoDuration() : 0;
        // 1000L keeps the product in long range; seconds past the duration are dropped, e.g.
        // duration 90,000 ms allows 90 but not 91, and with no playerView only seek(0) passes.
        if (seekToSecond * 1000L <= duration) {
            playerIntentSubject.onNext(new SeekIntent(((long) seekToSecond) * 1000));
        }
    }

    public void restart() {
        playerIntentSubject.onNext(PlayerIntent.Holder.RESTART);
    }

    public void setVolume(float volume) {
        if (playerView != null) {
            playerView.setPlayerVolume(volume);
        }
    }

    public void useDefaultCtrl(boolean useDefaultControl) {
        useDefaultCtrl = useDefaultControl;
        if (!useDefaultCtrl) { // 开发者不使用层代管
            // With default control off, show() does nothing and the controls are hidden at once.
            hideAfterTimeoutImmediately();

        }
    }

    public void fullScreen() {
        playerIntentSubject.onNext(PlayerIntent.Holder.FULL);
    }

    public void inflateMoreContainer(View inflatedView, RelativeLayout.LayoutParams params) {
        // Replaces any earlier child, and null just empties the container; onViewInflated must
        // have bound the container first.
        if (moreContainerView.getChildCount() > 0) {
            moreContainerView.removeAllViews();
        }
        if (inflatedView != null) {
            moreContainerView.addView(inflatedView, params);
        }
    }

    public void inflateMuteContainer(View inflatedView, RelativeLayout.LayoutParams params) {
        if (muteContainerView.getChildCount() > 0) {
            muteContainerView.removeAllViews();
        }
        if (inflatedView != null) {
            muteContainerView.addView(inflatedView, params);
        }
    }

    public void setSeekStateChangeListener(OnSeekStateChangeListener listener) {
        seekStateChangeListener = listener;
    }

    /**
     * onSeekStart fires when a drag begins, and onSeekStop fires after the drag's seek intent has
     * been emitted.
     */
    interface OnSeekStateChangeListener {
        void onSeekStart();

        void onSeekStop();
    }

}
