/*
 * Exercises PlayerView directly on Robolectric activities. show builds a view, optionally from XML
 * attributes, puts it in a fresh FrameLayout root and records every PlayerEvent it sends. setUp
 * clears PlayerProvider.weakReference so no provider or saved position leaks from an earlier test,
 * and player() reads the provider's private player field by reflection to check volume and whether
 * a player still exists. Tests cover visibility, host lifecycle, window attachment, network
 * changes, layers, processors and HTTP errors, and waitFor polls in real time because media
 * loading runs off the main thread.
 */
package com.drarevel.android.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drarevel.android.video.events.PlayErrorEvent;
import com.drarevel.android.video.events.PlayStateEvent;
import com.drarevel.android.video.events.PlayerEvent;
import com.drarevel.android.video.intents.PlayerIntent;
import com.drarevel.android.video.intents.ResponseCodeError;
import com.drarevel.android.video.intents.SeekIntent;
import com.drarevel.android.video.layers.ISuspendLayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rx.Observable;
import rx.subjects.PublishSubject;

@RunWith(RobolectricTestRunner.class)
public class PlayerViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<Activity> controller;
    private Activity activity;
    private final List<PlayerEvent> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The provider sits in a static weak reference shared by every view, so it has to be
        // cleared for each test to start without one.
        PlayerProvider.weakReference = null;
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
    }

    private PlayerView show(AttributeSet attrs) {
        PlayerView view = new PlayerView(activity, attrs);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        view.getPlayerEvents().subscribe(events::add);
        idle();
        return view;
    }

    private Uri file(String name) throws Exception {
        File file = tmp.newFile(name);
        // Zero bytes only; the tests rely on the file being readable, not on its content.
        Files.write(file.toPath(), new byte[2048]);
        return Uri.fromFile(file);
    }

    private static void idle() {
        // Runs only the main-looper tasks that are due now; unlike idleFor it does not move the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 sleeps of 10 ms, about 5 s of real time; the condition is checked once more by
        // the assertion so a timeout fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Valid only once a provider exists; returns null once the provider has torn its player down,
     * which the HTTP test waits for.
     */
    private static SimpleExoPlayer player() {
        try {
            Field field = PlayerProvider.class.getDeclaredField("player");
            field.setAccessible(true);
            return (SimpleExoPlayer) field.get(PlayerProvider.weakReference.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True if any recorded PlayStateEvent has this playWhenReady and state pair.
     */
    private boolean sawState(boolean playWhenReady, int state) {
        for (PlayerEvent event : events) {
            if (event instanceof PlayStateEvent && ((PlayStateEvent) event).playWhenReady == playWhenReady
                    && ((PlayStateEvent) event).state == state) {
                return true;
            }
        }
        return false;
    }

    private PlayErrorEvent lastError() {
        // The most recent PlayErrorEvent in order of arrival, or null if none was sent.
        PlayErrorEvent last = null;
        for (PlayerEvent event : events) {
            if (event instanceof PlayErrorEvent) last = (PlayErrorEvent) event;
        }
        return last;
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast is what makes the view react, since it is already playing
        // when the network changes.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Records the intents it sees; consumes those of one class. */
    private static class Recorder implements IPlayerProcessor {
        final List<PlayerIntent> seen = new ArrayList<>();
        final Class<?> consumes;

        Recorder(Class<?> consumes) {
            this.consumes = consumes;
        }

        @Override
        public boolean process(PlayerView playerView, PlayerIntent intent) {
            seen.add(intent);
            return consumes.isInstance(intent);
        }

        @Override
        public Observable<PlayerEvent> sendEvents() {
            return null;
        }
    }

    /**
     * A suspend layer that reuses the loading layout and keeps the inflated view, so the test can
     * see whether and when it was inflated and push intents as if from its UI.
     */
    private static class TestLayer implements ISuspendLayer {
        final PublishSubject<PlayerIntent> intents = PublishSubject.create();
        View view;

        @Override
        public int layoutResId() {
            return R.layout.drarevel_video_layer_loading;
        }

        @Override
        public void onViewInflated(PlayerView playerView, View suspendView) {
            view = suspendView;
        }

        @Override
        public Observable<PlayerIntent> sendIntents() {
            return intents;
        }
    }

    @Test
    public void playsWhenVisible_thenPauseResumeSeekRestartVolume() throws Exception {
        PlayerView view = show(null);
        // While GONE the view takes no player and sends no VIDEO_CHANGED; making it visible does
        // both.
        view.setVisibility(View.GONE);
        Uri first = file("first.mp4");
        view.playMediaSource(first, true, true);
        assertFalse(view.hasPlayer());
        assertFalse(events.contains(PlayerEvent.Holder.VIDEO_CHANGED));

        view.setVisibility(View.VISIBLE);
        assertTrue(view.hasPlayer());
        assertTrue(events.contains(PlayerEvent.Holder.PLAYER_VISIBLE_CHANGED));
        assertTrue(events.contains(PlayerEvent.Holder.VIDEO_CHANGED));
        waitFor(view::isPlaying);
        assertTrue(sawState(true, 2) && sawState(true, 3));

        view.pause();
        assertFalse(view.isPlaying());
        assertTrue(events.contains(PlayerEvent.Holder.PAUSE));
        view.resume();
        assertTrue(view.isPlaying());
        assertTrue(events.contains(PlayerEvent.Holder.RESUME));

        // The PlayerView API works in milliseconds: seek 7000 gives a position of 7000.
        view.seek(7000);
        assertEquals(7000, view.getVideoPosition());
        assertTrue(events.contains(PlayerEvent.Holder.PD));

        view.setPlayerVolume(0.25f);
        assertEquals(0.25f, player().getVolume(), 0f);

        // Another video, then back to the first without reset: it goes on where it was left.
        events.clear();
        // A new video starts at 0; going back to the first with reset false resumes at 7000.
        view.playMediaSource(file("second.mp4"), true, true);
        assertTrue(events.contains(PlayerEvent.Holder.VIDEO_CHANGED));
        assertEquals(0, view.getVideoPosition());
        waitFor(view::isPlaying);
        view.playMediaSource(first, false, true);
        assertEquals(7000, view.getVideoPosition());
        waitFor(view::isPlaying);

        view.reStart();
        assertEquals(0, view.getVideoPosition());

        // The first frame renders once the texture view has its surface.
        TextureView texture = (TextureView) ((ViewGroup) view.findViewById(R.id.movie_video_frame)).getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 16, 9);
        assertTrue(events.contains(PlayerEvent.Holder.FIRST_RENDER));
    }

    @Test
    public void hostLifecyclePausesAndResumes_andALaterViewLearnsTheState() throws Exception {
        PlayerView view = show(null);
        view.playMediaSource(file("a.mp4"), true, true);
        waitFor(view::isPlaying);

        // Host pause and resume follow the activity controller: pause stops playing, resume starts
        // it again.
        controller.pause();
        assertFalse(view.isPlaying());
        controller.resume();
        assertTrue(view.isPlaying());

        // A view made after the host resumed still plays: its observer learns the resumed state.
        LinearLayout root = new LinearLayout(activity);
        activity.setContentView(root);
        PlayerView later = new PlayerView(activity);
        root.addView(later, new LinearLayout.LayoutParams(100, 100));
        later.playMediaSource(file("b.mp4"), true, true);
        waitFor(later::isPlaying);
        assertFalse(view.hasPlayer());

        controller.pause().stop().destroy();
        assertFalse(later.hasPlayer());
    }

    @Test
    public void afterTheLastHostIsDestroyed_aNewHostResumesAVideoWhereItWasLeft() throws Exception {
        PlayerView view = show(null);
        Uri first = file("first.mp4");
        view.playMediaSource(first, true, true);
        waitFor(view::isPlaying);
        view.seek(7000);
        view.playMediaSource(file("second.mp4"), true, true);
        // The position saved for first.mp4 outlives the destroyed host, so a view in a new
        // activity resumes it at 7000.
        controller.pause().stop().destroy();

        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        PlayerView later = show(null);
        later.playMediaSource(first, false, true);
        assertEquals(7000, later.getVideoPosition());
        waitFor(later::isPlaying);
        assertFalse(view.hasPlayer());
    }

    @Test
    public void theSameVideoPlaysAgainOnAProviderReusedAfterItsLastDestroy() throws Exception {
        PlayerView view = show(null);
        Uri video = file("a.mp4");
        view.playMediaSource(video, true, true);
        waitFor(view::isPlaying);
        view.seek(3000);

        // onDestroy is called on the provider directly; the same video then plays again on it from
        // the saved 3000 ms.
        PlayerProvider.weakReference.get().onDestroy();
        view.playMediaSource(video, false, true);
        waitFor(view::isPlaying);
        assertEquals(3000, view.getVideoPosition());
    }

    @Test
    public void removedFromItsWindowPauses_addedBackPlays_aUserPauseSurvives() throws Exception {
        PlayerView view = show(null);
        ViewGroup root = (ViewGroup) view.getParent();
        view.playMediaSource(file("a.mp4"), true, true);
        waitFor(view::isPlaying);
        long position = view.getVideoPosition();

        // Detached from its window the view pauses and the position stays put over 2000 ms of
        // looper time; attaching it again plays.
        root.removeView(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(view.isPlaying());
        assertEquals(position, view.getVideoPosition());
        root.addView(view);
        assertTrue(view.isPlaying());

        // A pause by the user is kept across detaching and reattaching.
        view.pause();
        root.removeView(view);
        root.addView(view);
        assertFalse(view.isPlaying());
    }

    @Test
    public void cellularAlertPausesOnCellularAndResumesOffIt() throws Exception {
        // Both attributes are set so the view watches the network and has the cellular layer with
        // its continue button.
        PlayerView view = show(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drarevel_video_cellular_alert, "true")
                .addAttribute(R.attr.drarevel_video_layers, "cellular")
                .build());
        view.playMediaSource(file("a.mp4"), true, true);
        waitFor(view::isPlaying);
        View alert = view.findViewById(R.id.movie_video_cellular_continue);

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertFalse(view.isPlaying());
        assertTrue(alert.isShown());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        assertTrue(view.isPlaying());
        assertFalse(alert.isShown());

        // Continue on the alert: the consent holds for a while, so cellular no longer pauses.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(alert.performClick());
        assertTrue(view.isPlaying());
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        assertTrue(view.isPlaying());
    }

    @Test
    public void layersFromXmlAndSetters_intentsReachTheFirstConsumingProcessor() throws Exception {
        PlayerView view = show(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drarevel_video_layers, "loading|pause|controller")
                .addAttribute(R.attr.drarevel_video_use_default_fullscreen, "true")
                .build());
        TestLayer secondPause = new TestLayer();
        // The pause layer from XML already exists, so this later one is not inflated; the error
        // flag is refused because no error layer was declared.
        view.setPauseLayer(secondPause);
        assertNull(secondPause.view);
        assertFalse(view.setSuspendFactory(new SuspendFactoryImpl(), PlayerView.FLAG_ERROR));

        view.playMediaSource(file("a.mp4"), true, false);
        assertNull(view.findViewById(R.id.movie_video_layer_loading));
        // Started with playWhenReady false, the view waits loaded while the pause view shows;
        // clicking it plays.
        waitFor(() -> view.getPlayerState() == 3);
        View play = view.findViewById(R.id.movie_video_pause_view);
        assertTrue(play.isShown());
        assertTrue(play.performClick());
        assertTrue(view.isPlaying());
        assertFalse(play.isShown());

        // The controller shows on a tap, pauses, and hides after its timeout.
        View playback = view.findViewById(R.id.ctrl_playback);
        // A tap shows the controls, the playback button pauses, and after
        // DEFAULT_BOTTOM_CTRL_TIMEOUT_MS the controls hide.
        assertTrue(view.performClick());
        idle();
        assertTrue(playback.isShown());
        playback.performClick();
        assertFalse(view.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayerView.DEFAULT_BOTTOM_CTRL_TIMEOUT_MS));
        assertFalse(playback.isShown());

        // Full screen and back.
        ViewGroup parent = (ViewGroup) view.getParent();
        // The scale button moves the view to another parent for full screen, sending SCALE_MAX,
        // and a second click returns it to the same parent with SCALE_MIN.
        view.findViewById(R.id.ctrl_scale).performClick();
        idle();
        assertTrue(events.contains(PlayerEvent.Holder.SCALE_MAX));
        assertTrue(view.getParent() != parent);
        view.findViewById(R.id.ctrl_scale).performClick();
        idle();
        assertTrue(events.contains(PlayerEvent.Holder.SCALE_MIN));
        assertTrue(view.getParent() == parent);

        Recorder first = new Recorder(Void.class);
        Recorder seekConsumer = new Recorder(SeekIntent.class);
        // seekConsumer was added last yet sees the seek first and consumes it, so first sees
        // nothing and the player never seeks: the position stays under 5000.
        view.addPlayerProcessor(first).addPlayerProcessor(seekConsumer);
        TestLayer middle = new TestLayer();
        view.setSuspendMiddleLayer(middle);
        assertNotNull(middle.view);
        middle.intents.onNext(new SeekIntent(5000));
        assertEquals(1, seekConsumer.seen.size());
        assertTrue(first.seen.isEmpty());
        assertTrue(view.getVideoPosition() < 5000);
        // No processor consumes PLAY, so first records it and the player starts.
        middle.intents.onNext(PlayerIntent.Holder.PLAY);
        assertEquals(PlayerIntent.Holder.PLAY, first.seen.get(0));
        assertTrue(view.isPlaying());
    }

    @Test
    public void httpErrorStatusReachesProcessorsAndEvents() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[512];
            exchange.getResponseHeaders().add("X-Reason", "gone");
            // Every path except /ok.mp4 gets 404, and all responses carry the X-Reason header.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok.mp4") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            PlayerView view = show(Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.drarevel_video_layers, "error").build());
            Recorder recorder = new Recorder(Void.class);
            view.addPlayerProcessor(recorder);

            view.playMediaSource(Uri.parse(base + "/missing.mp4"), true, true);
            waitFor(() -> !recorder.seen.isEmpty());
            ResponseCodeError error = (ResponseCodeError) recorder.seen.get(0);
            assertEquals(404, error.responseCode);
            // The JDK server's Headers store names with only the first letter capital, so the
            // header arrives as X-reason.
            assertEquals("gone", error.headerFields.get("X-reason").get(0));
            ExoPlaybackException exception = (ExoPlaybackException) lastError().error;
            assertTrue(exception.getCause() instanceof HttpDataSource.InvalidResponseCodeException);
            assertEquals(1, view.getPlayerState());
            View retry = view.findViewById(R.id.movie_video_error_retry);
            assertTrue(retry.isShown());
            // The retry click reaches the processors as a RETRY intent, the second one recorded.
            retry.performClick();
            assertEquals(PlayerIntent.Holder.RETRY, recorder.seen.get(1));

            // A source that cannot be built at all tears the player down; the next video gets a new one.
            SimpleExoPlayer failed = player();
            // A URI with no scheme cannot be built into a source: the player is torn down with a
            // TYPE_UNEXPECTED error, and the next video gets a new player.
            view.playMediaSource(Uri.parse("no-scheme"), true, true);
            waitFor(() -> player() == null);
            assertEquals(ExoPlaybackException.TYPE_UNEXPECTED, ((ExoPlaybackException) lastError().error).type);
            view.playMediaSource(Uri.parse(base + "/ok.mp4"), true, true);
            waitFor(view::isPlaying);
            assertTrue(player() != failed);
            assertFalse(retry.isShown());
            // Only the 404 error and the retry were recorded; the successful play adds no intent.
            assertEquals(2, recorder.seen.size());
        } finally {
            server.stop(0);
        }
    }
}
