/*
 * Contract for timestamped sources with a settable sink, not live by default.
 */
package app.handlers;

import playback.Sink;

public interface PlaybackSource {
    public default boolean isLive() {
        return false;
    }

    public long getTimestamp();

    public void setSink(Sink sink);
    public Sink getSink();
}
