/*
 * Pairs a PlaybackSession with a ServiceProvider in one object, with both references fixed at
 * construction.
 */
package app.media2;

public final class ProviderPair {
  public final PlaybackSession owner;
  public final ServiceProvider provider;

  public ProviderPair(PlaybackSession owner, ServiceProvider provider) {
    this.owner = owner;
    this.provider = provider;
  }
}
