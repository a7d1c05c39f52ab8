package app.handlers;

/**
 * Frame counts that kind 8 of DispatchHandler.accept adds to a MetricsCollector.
 */
public final class FrameCounters {
    public int droppedCount;
    public int renderedCount;
}
