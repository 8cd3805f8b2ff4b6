package com.drarevel.android.video.intents;

/**
 * A request to the player view, sent by the layers (and by the view itself) and handled by the
 * first processor that consumes it. The plain intents are the constants of Holder and are compared
 * by identity.
 */
public class PlayerIntent {

    public interface Holder {
        PlayerIntent PLAY = new PlayerIntent("PLAY");
        PlayerIntent PAUSE = new PlayerIntent("PAUSE");
        PlayerIntent RESTART = new PlayerIntent("RESTART");
        PlayerIntent RETRY = new PlayerIntent("RETRY");
        PlayerIntent NEXT = new PlayerIntent("NEXT");
        PlayerIntent ENDED = new PlayerIntent("ENDED");
        PlayerIntent FULL = new PlayerIntent("FULL");
        PlayerIntent SHRINK = new PlayerIntent("SHRINK");
        PlayerIntent CTRL_SHOW = new PlayerIntent("CTRL_SHOW");
        PlayerIntent CTRL_HIDE = new PlayerIntent("CTRL_HIDE");
        PlayerIntent NETWORK = new PlayerIntent("NETWORK");
    }

    private final String name;

    protected PlayerIntent(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
