// Stand-ins for a media player's playback types (not shipped with this app): the listener that
// DispatchHandler.accept calls, and the values it hands on unchanged.
package playback

class MediaDetails

class AudioSettings

class TimedMetadata

class PlaybackError

interface PlaybackListener {
    fun onMediaDetailsChanged(mediaDetails: MediaDetails?)

    fun onAudioSettingsChanged(audioSettings: AudioSettings)

    fun onCaptionGroup(captionGroup: captions.CaptionGroup)

    fun onTimedMetadata(metadata: TimedMetadata)

    fun onCaptions(captions: List<*>)
}
