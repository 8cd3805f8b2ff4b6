/*
 * Maps JavaScript command names to integer ids and routes each incoming command to a
 * VideoCommandHandler, unpacking its argument array. getCommandsMap supplies the name-to-id table
 * and receiveCommand switches on the id, so both must use the same constants. The handler is
 * generic over the container type, and the start arguments are bundled into an immutable
 * VideoInfoCommandData.
 */
package com.drarevel.android.mrn.component.player;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;

import java.util.Map;

public class MovieVideoCommandHelper {

    /**
     * Each id must stay unique and have a case in receiveCommand; an id without one throws there.
     */
    public static final int COMMAND_BACK = 0;
    public static final int COMMAND_START = 1;
    public static final int COMMAND_RESTART = 2;
    public static final int COMMAND_PAUSE = 3;
    public static final int COMMAND_RESUME = 4;
    public static final int COMMAND_SEEK = 5;
    public static final int COMMAND_EXIT_FULLSCREEN = 6;
    public static final int COMMAND_SET_VOLUME = 7; //调节音量
    public static final int COMMAND_SET_MUTE = 8; //静音
    public static final int COMMAND_FULLSCREEN = 9;

    private MovieVideoCommandHelper() {
    }

    /**
     * Builds a new map on each call; the keys are the names JavaScript uses, so renaming one
     * breaks that command on the JavaScript side.
     */
    public static Map<String, Integer> getCommandsMap() {
        Map<String, Integer> commandsMap = MapBuilder.newHashMap();
        commandsMap.put("onBackPress", COMMAND_BACK);
        commandsMap.put("start", COMMAND_START);
        commandsMap.put("restart", COMMAND_RESTART);
        commandsMap.put("pause", COMMAND_PAUSE);
        commandsMap.put("resume", COMMAND_RESUME);
        commandsMap.put("seek", COMMAND_SEEK);
        commandsMap.put("exitFullScreen", COMMAND_EXIT_FULLSCREEN);
        commandsMap.put("fullScreen", COMMAND_FULLSCREEN);
        commandsMap.put("setVolume", COMMAND_SET_VOLUME);
        commandsMap.put("setMute", COMMAND_SET_MUTE);
        return commandsMap;
    }

    public static <T> void receiveCommand(
            VideoCommandHandler<T> impl,
            T movieMrnPlayerContainer,
            int commandId,
            ReadableArray args) {
        // A missing handler or target drops any command silently, before the unknown-id check is
        // reached.
        if (impl == null || movieMrnPlayerContainer == null) {
            return;
        }
        switch (commandId) {
            case COMMAND_BACK:
                impl.onBackPressed(movieMrnPlayerContainer);
                break;

            case COMMAND_START:
                // Argument layout is url, title, then optional playWhenReady (default true) and
                // reset (default false). Example: [url, title] plays at once from where playback
                // left off, and [url, title, false, true] loads from 0 without playing. A null url
                // or title ignores the command.
                if (args != null && !args.isNull(0) && !args.isNull(1)) {
                    String videoUrl = args.getString(0);
                    String title = args.getString(1);
                    boolean playWhenReady = true;
                    if (args.size() >= 3) {
                        playWhenReady = args.getBoolean(2);
                    }
                    boolean reset = false;
                    if (args.size() >= 4) {
                        reset = args.getBoolean(3);
                    }
                    impl.start(movieMrnPlayerContainer, new VideoInfoCommandData(videoUrl, title, playWhenReady, reset));
                }
                break;

            case COMMAND_RESTART:
                impl.restart(movieMrnPlayerContainer);
                break;

            case COMMAND_PAUSE:
                impl.pause(movieMrnPlayerContainer);
                break;

            case COMMAND_RESUME:
                impl.resume(movieMrnPlayerContainer);
                break;

            case COMMAND_SEEK:
                if (args != null && !args.isNull(0)) {
                    int position = args.getInt(0);
                    impl.seek(movieMrnPlayerContainer, position);
                }
                break;

            case COMMAND_EXIT_FULLSCREEN:
                impl.exitFullScreen(movieMrnPlayerContainer);
                break;
            case COMMAND_SET_VOLUME:
                if (args != null && !args.isNull(0)) {
                    // JavaScript numbers arrive as double and are narrowed to float.
                    float volume = (float) args.getDouble(0);
                    impl.setVolume(movieMrnPlayerContainer, volume);
                }
                break;
            case COMMAND_SET_MUTE:
                if (args != null && !args.isNull(0)) {
                    boolean isMute = args.getBoolean(0);//true表示要静音
                    impl.setMute(movieMrnPlayerContainer, isMute);
                }
                break;

            case COMMAND_FULLSCREEN:
                impl.fullScreen(movieMrnPlayerContainer);
                break;

            default:
                // Any id not covered above throws with the handler's class name in the message.
                throw new IllegalArgumentException(String.format(
                        "Unsupported command %d received by %s.",
                        commandId,
                        impl.getClass().getSimpleName()));
        }
    }

    /**
     * Receives each decoded command together with its target; T is whatever container type the
     * caller passes to receiveCommand.
     */
    public interface VideoCommandHandler<T> {
        void onBackPressed(T container);

        void start(T container, VideoInfoCommandData command);

        void restart(T container);

        void pause(T container);

        void resume(T container);

        void seek(T container, int position);

        void exitFullScreen(T container);

        void fullScreen(T container);

        void setVolume(T container, float volume);

        void setMute(T container, boolean isMute);
    }

    /**
     * Holds the decoded arguments of the start command, fixed at construction.
     */
    public static class VideoInfoCommandData {

        public final String videoUrl;
        public final boolean playWhenReady;
        public final boolean reset;
        public final String title;

        /**
         * Parameter order differs from field order: title comes second.
         */
        public VideoInfoCommandData(String videoUrl, String title, boolean playWhenReady, boolean reset) {
            this.videoUrl = videoUrl;
            this.title = title;
            this.playWhenReady = playWhenReady;
            this.reset = reset;
        }
    }
}
