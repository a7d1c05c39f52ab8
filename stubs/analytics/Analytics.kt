// Stand-ins for a media player's analytics types (not shipped with this app): the event time that
// DispatchHandler drops, and the collector whose fields DispatchHandler.accept sets.
package analytics

import playback.PlaybackError

class EventTimeInfo

class MetricsCollector {
    var pendingError: PlaybackError? = null
    var droppedFrames = 0
    var renderedFrames = 0
    var lastDataType = 0
}
