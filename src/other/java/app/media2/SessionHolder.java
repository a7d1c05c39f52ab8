/*
 * Wraps one PlaybackSession in a holder whose reference is fixed at construction.
 */
package app.media2;

public final class SessionHolder {

  public final PlaybackSession owner;

  public SessionHolder(PlaybackSession owner) {
    this.owner = owner;
  }
}
