/*
 * Exposes the native player to React Native as MRNMovieVideoPlayer: each view is a
 * MoviePlayerContainer, props map onto its setters, and numbered commands from JS go through
 * MovieVideoCommandHelper, which decodes them and calls back into this manager's handler methods,
 * each forwarding to the container. Player states reach JS as direct events named by
 * MovieVideoPlayerEventType.
 */
package com.drarevel.android.mrn.component.player;

import android.net.Uri;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.drarevel.android.video.VideoInfo;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * <pre>
 *     JS component MRNMovieVideoPlayer, its view is a MoviePlayerContainer.
 *     Commands: see MovieVideoCommandHelper.
 *     Props: useDefaultCtrl, centerView, moreInfo, muteInfo {visible, isMute}
 *     Events: see MovieVideoPlayerEventType.
 * </pre>
 */
public class MRNMovieVideoPlayerManager extends SimpleViewManager<MoviePlayerContainer>
        implements MovieVideoCommandHelper.VideoCommandHandler<MoviePlayerContainer> {

    private static final String REACT_CLASS = "MRNMovieVideoPlayer";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MoviePlayerContainer createViewInstance(ThemedReactContext reactContext) {
        return new MoviePlayerContainer(reactContext);
    }

    @Override
    public void onDropViewInstance(MoviePlayerContainer view) {
        super.onDropViewInstance(view);
        // Lets the container run its own teardown once React Native has dropped the view.
        view.onDropInstance();
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        // Command names and ids come from the helper, so they stay in step with how receiveCommand
        // decodes them.
        return MovieVideoCommandHelper.getCommandsMap();
    }

    @Override
    public void receiveCommand(MoviePlayerContainer root, int commandId, @Nullable ReadableArray args) {
        // The manager passes itself as the handler, so a decoded command lands on one of the
        // methods below.
        MovieVideoCommandHelper.receiveCommand(this, root, commandId, args);
    }

    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        // Each event name serves as both the map key and its registrationName, so a JS prop such
        // as onPlay receives the STATE_PLAY event.
        Map<String, Object> events = MapBuilder.newHashMap();
        for (MovieVideoPlayerEventType type : MovieVideoPlayerEventType.values()) {
            events.put(type.getJSEventName(), MapBuilder.of("registrationName", type.getJSEventName()));
        }
        return events;
    }

    @ReactProp(name = "useDefaultCtrl", defaultBoolean = true)
    public void setUseDefaultCtrl(MoviePlayerContainer view, boolean useCtrl) {
        view.useDefaultCtrl(useCtrl);
    }

    /**
     * An unset prop passes -1.
     */
    @ReactProp(name = "centerView", defaultInt = -1)
    public void setCenterView(MoviePlayerContainer view, int type) {
        view.setCenterView(type);
    }

    @ReactProp(name = "moreInfo")
    public void setMoreInfo(MoviePlayerContainer view, @Nullable String info) {
        view.inflateMoreContainer(info);
    }

    @ReactProp(name = "muteInfo")
    public void setMuteInfo(MoviePlayerContainer view, @Nullable ReadableMap muteInfo) {
        // A null map or a missing key counts as false, so no muteInfo passes visible false and
        // isMute false.
        boolean visible = muteInfo != null && muteInfo.hasKey("visible") && muteInfo.getBoolean("visible");
        boolean isMute = muteInfo != null && muteInfo.hasKey("isMute") && muteInfo.getBoolean("isMute");
        view.inflateMuteContainer(visible, isMute);
    }

    @Override
    public void onBackPressed(MoviePlayerContainer container) {
        container.onBackPressed();
    }

    @Override
    public void start(MoviePlayerContainer container, MovieVideoCommandHelper.VideoInfoCommandData command) {
        // The command's url is parsed into a Uri and its title becomes the video's name;
        // playWhenReady and reset pass through unchanged.
        VideoInfo videoInfo = new VideoInfo(Uri.parse(command.videoUrl));
        videoInfo.name = command.title;
        container.start(videoInfo, command.playWhenReady, false, command.reset);
    }

    @Override
    public void restart(MoviePlayerContainer container) {
        container.restart();
    }

    @Override
    public void pause(MoviePlayerContainer container) {
        container.pause();
    }

    @Override
    public void resume(MoviePlayerContainer container) {
        container.resume();
    }

    @Override
    public void seek(MoviePlayerContainer container, int position) {
        container.seek(position);
    }

    @Override
    public void exitFullScreen(MoviePlayerContainer container) {
        container.exitFullScreen();
    }

    @Override
    public void fullScreen(MoviePlayerContainer container) {
        container.fullScreen();
    }

    @Override
    public void setVolume(MoviePlayerContainer container, float volume) {
        container.setVolume(volume);
    }

    @Override
    public void setMute(MoviePlayerContainer container, boolean isMute) {
        // Unmuting sets volume 1 rather than any earlier level; muting sets 0.
        container.setVolume(isMute ? 0 : 1);
    }
}
