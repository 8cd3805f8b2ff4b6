package com.drarevel.android.video.events;

/**
 * An event of the player view, sent to the subscribers of PlayerView.getPlayerEvents. The plain
 * events are the constants of Holder and are compared by identity.
 */
public class PlayerEvent {

    public interface Holder {
        PlayerEvent PAUSE = new PlayerEvent("PAUSE");
        PlayerEvent RESUME = new PlayerEvent("RESUME");
        PlayerEvent VIDEO_CHANGED = new PlayerEvent("VIDEO_CHANGED");
        PlayerEvent FIRST_RENDER = new PlayerEvent("FIRST_RENDER");
        PlayerEvent PLAYER_VISIBLE_CHANGED = new PlayerEvent("PLAYER_VISIBLE_CHANGED");
        // position discontinuity and timeline changed
        PlayerEvent PD = new PlayerEvent("PD");
        PlayerEvent TC = new PlayerEvent("TC");
        PlayerEvent SCALE_MAX = new PlayerEvent("SCALE_MAX");
        PlayerEvent SCALE_MIN = new PlayerEvent("SCALE_MIN");
        PlayerEvent CTRL_SHOW = new PlayerEvent("CTRL_SHOW");
        PlayerEvent CTRL_HIDE = new PlayerEvent("CTRL_HIDE");
    }

    private final String name;

    protected PlayerEvent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
