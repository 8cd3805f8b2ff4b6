/*
 * Drives the React Native view manager for the movie player the way JS would, under Robolectric.
 * mount builds a host activity, takes the manager from the package builder, registers an event
 * emitter that records the name and payload of every event for the view tagged TAG, and creates
 * and attaches that view. Tests then send commands through receiveCommand and props through
 * updateProperties, and check the PlayerView and the recorded events. The choreographer is paused,
 * so main-thread work runs only as advance or idle move the looper clock. await also sleeps in
 * real time because sources open off the main thread, and every test must call mount first since
 * it sets all the fields.
 */
package com.drarevel.android.mrn.component.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drarevel.android.mrn.R;
import com.drarevel.android.mrn.bridge.MRNMoviePackageBuilder;
import com.drarevel.android.video.PlayerView;
import com.drarevel.android.video.VideoInfo;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays JS against the manager: the view is made in an Activity through the host stand-in, props
 * and commands go in as JS sends them, events come back through the host's event emitter.
 */
@RunWith(RobolectricTestRunner.class)
public class MRNMovieVideoPlayerManagerTest {

    /**
     * View id given to the created view; the emitter keeps only events whose tag equals it, so
     * events from any other view are dropped.
     */
    private static final int TAG = 21;

    /** A host activity that takes back presses itself. */
    public static class BackPressActivity extends Activity implements MovieMrnBackPressListener {
        /**
         * Raised by onMrnBackPressed; the back-press test expects it to stay 0 while full screen
         * is being left and to reach 1 on the next press.
         */
        int backPresses;

        @Override
        public void onMrnBackPressed() {
            backPresses++;
        }
    }

    /**
     * Holds the media files made by media(); each test gets a fresh folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MRNMovieVideoPlayerManager manager;
    /**
     * Parallel to payloads: the payload at index i belongs to the event name at index i, which
     * last() relies on.
     */
    private final List<String> events = new ArrayList<>();
    private final List<WritableMap> payloads = new ArrayList<>();
    private Activity activity;
    private ReactApplicationContext appContext;
    private MoviePlayerContainer view;
    private PlayerView playerView;

    private void mount(Class<? extends Activity> type) {
        // The view relayouts on every frame for ever: frames run only as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(type).setup().get();
        appContext = new ReactApplicationContext(activity);
        // Marks the host resumed; hostPauseStopsTheFrameRelayoutAndDropEndsIt shows the view's
        // per-frame relayout only runs while the host is resumed.
        appContext.onHostResume(activity);
        // the manager as the host gets it, from the package builder
        for (ViewManager viewManager : new MRNMoviePackageBuilder().buildReactPackage().get(0).createViewManagers(appContext)) {
            if ("MRNMovieVideoPlayer".equals(viewManager.getName())) {
                manager = (MRNMovieVideoPlayerManager) viewManager;
            }
        }
        // Registered before the view is created, so events sent while the view is built and laid
        // out are recorded too.
        appContext.getNativeModule(UIManagerModule.class).getEventDispatcher().registerEventEmitter(
                (tag, name, payload) -> {
                    if (tag == TAG) {
                        events.add(name);
                        payloads.add(payload);
                    }
                });
        view = manager.createView(new ThemedReactContext(appContext, activity));
        // Gives the view the id the emitter filters on; without it no event would be recorded.
        view.setId(TAG);
        activity.setContentView(view);
        playerView = view.findViewById(R.id.player_view);
        // Lets the first layout and any work posted during mounting run before a test starts.
        advance(20);
    }

    /** A media file whose container says it lasts durationMs. */
    private String media(long durationMs) throws Exception {
        // The duration goes into the file name so two media() calls with different durations get
        // distinct files; newFile throws if the name already exists in the folder.
        File file = folder.newFile("trailer" + durationMs + ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        // The file holds only zero bytes, so the duration the tests read comes from this shadow
        // metadata, keyed by the file path.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return Uri.fromFile(file).toString();
    }

    /**
     * Packs arguments as JS sends them: strings and booleans keep their type, and any other value
     * must be a Number and goes as a double, so seek 30 arrives as 30.0.
     */
    private void command(String name, Object... args) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object arg : args) {
            if (arg instanceof String) {
                array.pushString((String) arg);
            } else if (arg instanceof Boolean) {
                array.pushBoolean((Boolean) arg);
            } else {
                array.pushDouble(((Number) arg).doubleValue());
            }
        }
        manager.receiveCommand(view, manager.getCommandsMap().get(name), array);
        // Runs a few frames so main-thread work posted by the command has happened before the
        // caller asserts.
        idle();
    }

    /**
     * A null value sends an explicit null, which is how JS clears a prop; any value that is not a
     * String, Boolean or JavaOnlyMap must be an Integer, or the cast throws.
     */
    private void prop(String name, Object value) {
        JavaOnlyMap props = new JavaOnlyMap();
        if (value == null) {
            props.putNull(name);
        } else if (value instanceof String) {
            props.putString(name, (String) value);
        } else if (value instanceof Boolean) {
            props.putBoolean(name, (Boolean) value);
        } else if (value instanceof JavaOnlyMap) {
            props.putMap(name, (JavaOnlyMap) value);
        } else {
            props.putInt(name, (Integer) value);
        }
        manager.updateProperties(view, props);
        idle();
    }

    private void startPlaying(long durationMs) throws Exception {
        // Arguments are the URL, the title and playWhenReady.
        command("start", media(durationMs), "Trailer", true);
        await(() -> playerView.isPlaying());
    }

    /** A few frames: each frame lifts the traversal barrier that holds back posted work. */
    private static void idle() {
        // Three frames of 16 ms each, 48 ms of looper time per call.
        for (int i = 0; i < 3; i++) {
            advance(16);
        }
    }

    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The player opens its source on a loader thread. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds, each moving the clock 48 ms and sleeping 5 ms, so about 19.2 s of
        // looper time may pass; timed behaviour such as hiding controls or reaching the end of a
        // short video can happen while waiting.
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("condition not met");
    }

    private WritableMap last(String event) {
        // lastIndexOf gives the most recent payload for that name; the assertion message lists
        // every recorded name if it was never sent.
        int index = events.lastIndexOf(event);
        assertTrue(event + " not in " + events, index >= 0);
        return payloads.get(index);
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    /** The events that a click on v sends. */
    private List<String> clickEvents(View v) {
        // Events recorded before the click are skipped; the sublist is copied because events keeps
        // growing.
        int mark = events.size();
        click(v);
        return new ArrayList<>(events.subList(mark, events.size()));
    }

    private static void touch(View v) {
        // A single ACTION_DOWN at (2, 2) with no matching up is enough for the tests that show the
        // controls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 2, 2, 0));
        idle();
    }

    @Test
    public void startPlaysTheUrlAndReportsProgressAndDurationInSeconds() throws Exception {
        mount(Activity.class);
        // 90,400 ms must come back as whole seconds: duration 90, and progress 1 after one more
        // second.
        startPlaying(90_400);
        assertEquals("Trailer", playerView.getTag(R.id.ctrl_title));

        advance(1000);
        WritableMap progress = last("onProgressChange");
        assertEquals(1, progress.getInt("progress"));
        assertEquals(90, progress.getInt("duration"));

        // playWhenReady false: loaded, not playing
        command("start", media(5000), "Next", false);
        await(() -> playerView.getPlayerState() == 3);
        assertFalse(playerView.isPlaying());
    }

    @Test
    public void onlyWifiStartPlaysOnWifiAlone() throws Exception {
        mount(Activity.class);
        // Calls start on the view directly with a VideoInfo rather than through a command; the
        // network type is set before each call and no connectivity broadcast is sent, so the check
        // happens at start.
        VideoInfo info = new VideoInfo(Uri.parse(media(5000)));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        view.start(info, true, true, false);
        await(() -> playerView.getPlayerState() == 3);
        assertFalse(playerView.isPlaying());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        view.start(info, true, true, false);
        await(() -> playerView.isPlaying());
    }

    @Test
    public void commandsDriveThePlayer() throws Exception {
        mount(Activity.class);
        startPlaying(60_000);

        command("pause");
        assertFalse(playerView.isPlaying());
        // Seek takes seconds and the player reports milliseconds: 30 becomes 30,000.
        command("seek", 30);
        assertEquals(30_000, playerView.getVideoPosition());
        // 61 s is past the 60,000 ms media, so the position stays at 30,000.
        command("seek", 61); // past the end: ignored
        assertEquals(30_000, playerView.getVideoPosition());
        command("resume");
        assertTrue(playerView.isPlaying());

        command("restart");
        // Under 1000 rather than 0 because playback may already have moved on after the restart.
        assertTrue(playerView.getVideoPosition() < 1000);
        assertTrue(playerView.isPlaying());

        command("setVolume", 0.25);
        assertEquals(0.25f, playerView.getAudioVolume(), 0f);
        command("setMute", true);
        assertEquals(0f, playerView.getAudioVolume(), 0f);
        command("setMute", false);
        // Unmuting gives volume 1, not the 0.25 set before the mute.
        assertEquals(1f, playerView.getAudioVolume(), 0f);
    }

    @Test
    public void backPressLeavesFullScreenThenGoesToTheActivity() {
        mount(BackPressActivity.class);
        command("fullScreen");
        assertTrue(last("onScreenStateChange").getBoolean("isFullScreen"));
        // In full screen the player view is moved out of player_container; the next press moves it
        // back there.
        assertNotSame(view.findViewById(R.id.player_container), playerView.getParent());

        command("onBackPress");
        assertFalse(last("onScreenStateChange").getBoolean("isFullScreen"));
        assertEquals(view.findViewById(R.id.player_container), playerView.getParent());
        assertEquals(0, ((BackPressActivity) activity).backPresses);

        // Once out of full screen, a back press goes to the activity's MovieMrnBackPressListener
        // and the activity does not finish.
        command("onBackPress");
        assertEquals(1, ((BackPressActivity) activity).backPresses);
        assertFalse(activity.isFinishing());

        command("fullScreen");
        command("exitFullScreen");
        assertFalse(last("onScreenStateChange").getBoolean("isFullScreen"));
    }

    @Test
    public void backPressFinishesAnyOtherActivity() {
        mount(Activity.class);
        // An activity without the listener is finished by a back press.
        command("onBackPress");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unknownCommandIdFails() {
        mount(Activity.class);
        try {
            // 42 is not in the commands map, so receiveCommand throws with this exact message.
            manager.receiveCommand(view, 42, new JavaOnlyArray());
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unsupported command 42 received by MRNMovieVideoPlayerManager.", e.getMessage());
        }
    }

    @Test
    public void controlLayerDrivesThePlayerAndTellsJs() throws Exception {
        mount(Activity.class);
        startPlaying(90_000);

        touch(playerView);
        assertTrue(last("onCtrlStateChange").getBoolean("isCtrlShow"));
        View playback = playerView.findViewById(R.id.ctrl_playback);
        assertTrue(playback.isShown());
        // 90,000 ms shows as minutes and seconds, 01:30.
        assertEquals("01:30", ((TextView) playerView.findViewById(R.id.ctrl_duration)).getText().toString());

        assertTrue(clickEvents(playback).contains("onPaused"));
        assertFalse(playerView.isPlaying());
        assertTrue(clickEvents(playback).contains("onPlay"));
        assertTrue(playerView.isPlaying());

        // The seek bar counts seconds: progress 45 becomes a position of 45,000 ms, with
        // onSeekStart and onSeekStop sent around the drag.
        SeekBar seekBar = playerView.findViewById(R.id.ctrl_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(45);
        drag.onStopTrackingTouch(seekBar);
        assertTrue(events.contains("onSeekStart"));
        assertEquals(45_000, playerView.getVideoPosition());
        assertTrue(events.contains("onSeekStop"));

        click(playerView.findViewById(R.id.ctrl_scale));
        assertTrue(last("onScreenStateChange").getBoolean("isFullScreen"));
        click(playerView.findViewById(R.id.ctrl_back));
        assertFalse(last("onScreenStateChange").getBoolean("isFullScreen"));

        // Within 3000 ms without input the controls hide and JS hears isCtrlShow false.
        advance(3000);
        assertFalse(last("onCtrlStateChange").getBoolean("isCtrlShow"));
        assertFalse(playback.isShown());
    }

    @Test
    public void pausedControlsShowTheSeekPosition() throws Exception {
        mount(Activity.class);
        // 300,000 ms gives a bar max of 300; a seek to 150 shows as progress 150 and 02:30 while
        // paused.
        startPlaying(300_000);
        command("seek", 150);
        command("pause");
        touch(playerView);
        assertEquals("02:30", ((TextView) playerView.findViewById(R.id.ctrl_position)).getText().toString());
        SeekBar seekBar = playerView.findViewById(R.id.ctrl_progress);
        assertEquals(150, seekBar.getProgress());
        assertEquals(300, seekBar.getMax());
    }

    @Test
    public void startWithResetPlaysFromTheStartOtherwiseResumes() throws Exception {
        mount(Activity.class);
        String a = media(60_000);
        // A is played, seeked to 20 s, left for B and started again without reset, so it resumes
        // at 20,000 ms or later.
        command("start", a, "A", true);
        await(() -> playerView.isPlaying());
        command("seek", 20);
        String b = media(5000);
        command("start", b, "B", true);
        await(() -> playerView.isPlaying());
        command("start", a, "A", true);
        await(() -> playerView.isPlaying());
        assertTrue(playerView.getVideoPosition() >= 20_000);

        command("start", b, "B", true);
        await(() -> playerView.isPlaying());
        // The fifth argument true makes A start again from under 1000 ms.
        command("start", a, "A", true, true);
        await(() -> playerView.isPlaying());
        assertTrue(playerView.getVideoPosition() < 1000);
    }

    @Test
    public void failedStartShowsTheErrorLayerWhoseRetryPlaysAgain() throws Exception {
        mount(Activity.class);
        // A one-element array so the handler reads the status chosen at request time: 404 first,
        // then 200 before retry.
        int[] status = {404};
        // Loopback server on a free port; the finally block stops it even when an assertion fails.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status[0], 512);
            exchange.getResponseBody().write(new byte[512]);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/v.mp4";
            // The duration is registered for the URL itself, as media() does for file paths.
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
            command("start", url, "V", true);
            await(() -> playerView.findViewById(R.id.movie_video_error_retry) != null
                    && playerView.findViewById(R.id.movie_video_error_retry).isShown());
            status[0] = 200;
            click(playerView.findViewById(R.id.movie_video_error_retry));
            await(() -> playerView.isPlaying());
            assertFalse(playerView.findViewById(R.id.movie_video_error_retry).isShown());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void endOfVideoIsCompletedAndPlayRestarts() throws Exception {
        mount(Activity.class);
        startPlaying(2000);
        // Two seconds on a 2000 ms video reach the end: onCompleted is sent and the player stops.
        advance(2000);
        assertTrue(events.contains("onCompleted"));
        assertFalse(playerView.isPlaying());

        touch(playerView);
        // After completion the playback button sends onRestart instead of onPlay and playing
        // starts again.
        assertTrue(clickEvents(playerView.findViewById(R.id.ctrl_playback)).contains("onRestart"));
        assertTrue(playerView.isPlaying());
    }

    @Test
    public void aDroppedPlayerStopsPlaying() throws Exception {
        mount(Activity.class);
        startPlaying(60_000);
        long position = playerView.getVideoPosition();

        // the host removes the view, then drops it
        ((ViewGroup) view.getParent()).removeView(view);
        manager.onDropViewInstance(view);
        advance(2000);
        assertFalse(playerView.isPlaying());
        assertEquals(position, playerView.getVideoPosition());
    }

    @Test
    public void moreAndMuteAreasAndDefaultControlsFollowProps() throws Exception {
        mount(Activity.class);
        startPlaying(60_000);
        ViewGroup more = playerView.findViewById(R.id.ctrl_more_layout);
        ViewGroup mute = playerView.findViewById(R.id.ctrl_mute_layout);

        prop("moreInfo", "More");
        // The moreInfo text becomes a TextView child of the more area, a click sends onMoreClick,
        // and a null prop removes every child.
        assertEquals("More", ((TextView) more.getChildAt(0)).getText().toString());
        assertTrue(clickEvents(more).contains("onMoreClick"));
        prop("moreInfo", null);
        assertEquals(0, more.getChildCount());

        // visible shows an ImageView in the mute area; a click flips isMute to true and sets the
        // volume to 0.
        JavaOnlyMap muteInfo = new JavaOnlyMap();
        muteInfo.putBoolean("visible", true);
        muteInfo.putBoolean("isMute", false);
        prop("muteInfo", muteInfo);
        assertTrue(mute.getChildAt(0) instanceof ImageView);
        click(mute);
        assertTrue(last("onMuteStateChange").getBoolean("isMute"));
        assertEquals(0f, playerView.getAudioVolume(), 0f);

        // Without the default controls a touch sends no onCtrlStateChange.
        prop("useDefaultCtrl", false);
        int before = events.size();
        touch(playerView);
        assertFalse(events.subList(before, events.size()).contains("onCtrlStateChange"));
    }

    @Test
    public void centerViewTakesEffectOnce() throws Exception {
        mount(Activity.class);
        prop("centerView", 7); // no such view: nothing set, a later one still applies
        // The pause layer is still an uninflated ViewStub, so the unknown value 7 set nothing.
        assertTrue(playerView.findViewById(R.id.movie_video_layer_pause) instanceof android.view.ViewStub);
        prop("centerView", 1);
        // 1 is applied and the following 0 does not replace it; the pause view not being a Button
        // is the check on that.
        prop("centerView", 0);
        View play = playerView.findViewById(R.id.movie_video_pause_view);
        assertFalse(play instanceof Button);

        startPlaying(60_000);
        command("pause");
        // The pause view shows on pause, a click plays, and it hides again.
        assertTrue(play.isShown());
        click(play);
        assertTrue(playerView.isPlaying());
        assertFalse(play.isShown());
    }

    @Test
    public void hostPauseStopsTheFrameRelayoutAndDropEndsIt() {
        mount(Activity.class);
        int[] layouts = {0};
        // Counts global layouts of the mounted view to see whether the per-frame relayout is
        // running.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts[0]++);
        advance(100);
        assertTrue(layouts[0] > 0);

        // A host pause stops the relayout and a resume starts it again.
        appContext.onHostPause();
        layouts[0] = 0;
        advance(100);
        assertEquals(0, layouts[0]);

        appContext.onHostResume(activity);
        advance(100);
        assertTrue(layouts[0] > 0);

        // dropped while the host is resumed: the relayout ends, and a resume does not bring it back
        manager.onDropViewInstance(view);
        layouts[0] = 0;
        advance(100);
        assertEquals(0, layouts[0]);
        appContext.onHostPause();
        appContext.onHostResume(activity);
        advance(100);
        assertEquals(0, layouts[0]);
    }
}
