package app.handlers;

import playback.MediaDetails;

/**
 * Holds the player whose media details kind 3 of DispatchHandler.accept reports.
 */
public final class PlayerComponent {
    public final Player player = new Player();

    public static final class Player {
        public MediaDetails mediaDetails;
    }
}
