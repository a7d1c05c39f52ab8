/*
 * Turns an AudioTrack's raw 32-bit playback head position into an extended frame count and a
 * latency-adjusted microsecond position. getPlaybackPosition reads the track at most once every 5
 * ms and corrects for the sign and for wraparounds. On older API levels it also ignores zero
 * readings seen while playing. timeToPositionUs converts the position to microseconds, or builds
 * it from a supplied time when positionMode is nonzero. While pausedAtUs is set, both paths use
 * getEstimatedPositionUs, which extrapolates from pausedPositionUs using elapsed realtime and
 * playback speed, capped by endPositionFrames. notifyPositionDiscontinuity sends one PositionEvent
 * once the position passes pendingDiscontinuityUs.
 */
package app.media2;

import android.media.AudioTrack;
import android.os.Build;
import android.os.SystemClock;

import app.callbacks.OutputListener;
import app.util.Clock;
import app.util.Util;

import java.lang.reflect.Method;
import java.math.RoundingMode;

/**
 * Tracks the playback position of an {@link AudioTrack}. The 32-bit playback head position is
 * extended across wraparounds, and the position is extrapolated from elapsed time when
 * {@link #pausedAtUs} is set.
 */
public final class AudioPositionTracker {

    /**
     * Sentinel for every unset time in this class, one above Long.MIN_VALUE; all checks compare
     * against it by equality.
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    public final AudioTrack audioTrack;

    /**
     * Looked up by reflection as the no-argument AudioTrack.getLatency(); stays null when the
     * platform lacks that method.
     */
    public Method getLatencyMethod;
    /**
     * True when Util.isEncodingLinearPcm accepts the encoding; only then is bufferDurationUs
     * computed.
     */
    public final boolean isEncoded;
    public final int                    sampleRate;
    public final long                   bufferDurationUs;
    public final long[]                 latencySamples;                                        // support remembering last 10 latency samples

    public int sampleCounter;
    public boolean wrapPending;


    /**
     * Zero selects frame-based positions read from the track; any other value makes
     * timeToPositionUs derive the position from the caller's time plus positionOffsetUs.
     */
    public int  positionMode;

    /**
     * Grows by lastRawHeadPosition only when a wrap is seen while wrapPending is set; otherwise a
     * wrap is counted in wrapCount.
     */
    public long accumulatedWrapPosition;         // accumulated position wrap
    public long lastRawHeadPosition;
    public long stalledSinceMs;                  // time at which the head position was first seen stuck at zero
    /**
     * Realtime in microseconds from which getEstimatedPositionUs extrapolates; it must be on the
     * SystemClock.elapsedRealtime base because the two are subtracted.
     */
    public long pausedAtUs;
    public long pausedPositionUs;
    /**
     * Upper bound, in frames, on estimated positions while pausedAtUs is set.
     */
    public long endPositionFrames;
    public long positionOffsetUs;
    public long outputLatencyUs;
    /**
     * Realtime in milliseconds of the last poll; starting at 0 means the first call polls once
     * realtime exceeds 5 ms.
     */
    public long lastPollTimeMs;
    public long wrapCount;                       // number of 32-bit wraparounds of the head position
    public long firstSyncTimeUs;
    public long lastSyncUs;
    /**
     * Ratio between media time and playout time used in every speed conversion; 1.0 leaves
     * durations unchanged.
     */
    public float playbackSpeed;
    public long   pendingDiscontinuityUs;
    public long   lastPauseOffsetUs;
    public long   lastPlayheadUs;
    public final AudioTimestampPoller timestampPoller;
    public final OutputListener owner;
    public final Clock              clock;

    /**
     * Creates a new audio position tracker.
     *
     * @param audioTrack The audio track.
     */
    public AudioPositionTracker(OutputListener owner, Clock clock, AudioTrack audioTrack, int encoding, int framePcpSize, int pcpLatencyEstimationFrames)
    {
        this.owner      = owner;
        this.clock      = clock;
        this.audioTrack = audioTrack;

        try {
            getLatencyMethod = AudioTrack.class.getMethod("getLatency", (Class<?>[]) null);
        } catch (NoSuchMethodException ignored) {
            // left null when the method is unavailable
        }

        latencySamples     = new long[10];

        firstSyncTimeUs  = TIME_UNSET;
        lastSyncUs       = TIME_UNSET;

        timestampPoller = new AudioTimestampPoller(audioTrack, owner);

        sampleRate         = audioTrack.getSampleRate();
        isEncoded          = Util.isEncodingLinearPcm(encoding);

        // Duration of pcpLatencyEstimationFrames / framePcpSize frames using integer division. For
        // example, 19200 / 4 = 4800 frames at 48000 Hz gives 100000 us; non-PCM encodings leave it
        // TIME_UNSET.
        bufferDurationUs   = isEncoded ? Util.sampleCountToDurationUs(pcpLatencyEstimationFrames / framePcpSize, sampleRate) : TIME_UNSET;

        lastRawHeadPosition       = 0;
        wrapCount                 = 0;
        wrapPending               = false;
        accumulatedWrapPosition   = 0;

        // Starting unpaused sends position reads to the track rather than to the estimate.
        pausedAtUs        = TIME_UNSET;
        stalledSinceMs    = TIME_UNSET;  // used to detect if we are stalled
        lastPauseOffsetUs = 0L;
        outputLatencyUs   = 0L;

        playbackSpeed             = 1.0F;
        pendingDiscontinuityUs    = TIME_UNSET;
    }

    /**
     * Returns the position from {@link AudioTrack#getPlaybackHeadPosition()} in frames, adjusted for wraparounds.
     */
    public final long getPlaybackPosition()
    {

        // While a pause time is set, the track is not read and the extrapolated estimate is
        // returned, never above endPositionFrames.
        if(pausedAtUs != TIME_UNSET)
        {
            long positionUs = getEstimatedPositionUs();
            return Math.min(endPositionFrames, positionUs);
        }

        long systemTimeMs = SystemClock.elapsedRealtime();

        // Poll the track at most every 5 ms.
        if (systemTimeMs - lastPollTimeMs >= 5)
        {

            // A stopped track is not read, so the last position and the wrap state stay as they
            // were.
            int playState = audioTrack.getPlayState();

            if (playState != AudioTrack.PLAYSTATE_STOPPED) {

                // AudioTrack.getPlaybackHeadPosition() returns signed value
                long rawPosition = 0xFFFFFFFFL & audioTrack.getPlaybackHeadPosition();

                if (Build.VERSION.SDK_INT <= 29) {
                    // On API 29 and below the head position can read zero while playing; keep the last position then.
                    if (rawPosition == 0 && lastRawHeadPosition > 0 && playState == AudioTrack.PLAYSTATE_PLAYING) {
                        // Only the first zero reading of a stall records the time, so
                        // stalledSinceMs keeps the stall's start across polls; a nonzero reading
                        // or a non-playing state clears it in the else branch.
                        if (stalledSinceMs == TIME_UNSET) {
                            stalledSinceMs = systemTimeMs;
                        }
                        rawPosition = lastRawHeadPosition;
                    } else {
                        stalledSinceMs = TIME_UNSET;
                    }
                }

                // A reading smaller than the last one is taken as a 32-bit wrap. With a last value
                // of 4294967000 and a new value of 100, wrapCount becomes 1 and the result is 100
                // + 2^32 = 4294967396. Reusing lastRawHeadPosition during a stall keeps a zero
                // from counting as a wrap.
                if(lastRawHeadPosition > rawPosition) {
                    // The value must have wrapped around.

                    if (wrapPending) {
                        accumulatedWrapPosition += lastRawHeadPosition;
                        wrapPending = false;
                    } else {
                        wrapCount++;
                    }
                }
                lastRawHeadPosition = rawPosition;
            }

            // Updated only when a poll happens, so calls within 5 ms of it return the cached sum.
            lastPollTimeMs = systemTimeMs;
        }

        return lastRawHeadPosition + accumulatedWrapPosition + (wrapCount << 32);
    }

    /**
     * Returns the playback position in microseconds, less the output latency.
     */
    public final long timeToPositionUs(long timeUs)
    {
        // In mode 0, frames are converted at sampleRate (96000 frames at 48000 Hz is 2000000 us).
        // Otherwise, timeUs + positionOffsetUs is scaled from playout time to media time by
        // playbackSpeed.
        final long audioTrackPts = this.positionMode == 0 ?
                                   pausedAtUs != TIME_UNSET ? Util.sampleCountToDurationUs(getEstimatedPositionUs(), sampleRate)
                                                            : Util.sampleCountToDurationUs(getPlaybackPosition(), sampleRate)
                                                            : Util.getMediaDurationForPlayoutDuration(timeUs + positionOffsetUs, playbackSpeed);
        // Latency is subtracted and the result clamped at zero: 2000000 us with 50000 us of
        // latency gives 1950000 us, and a latency larger than the position gives 0.
        long targetUs = Math.max(0, audioTrackPts - outputLatencyUs);
        return pausedAtUs != TIME_UNSET
               ? Math.min(Util.sampleCountToDurationUs(endPositionFrames, sampleRate), targetUs)
               : targetUs;
    }

    /**
     * Returns {@link #pausedPositionUs} while paused; otherwise extrapolates the frame position
     * from the time elapsed since {@link #pausedAtUs}.
     */
    public final long getEstimatedPositionUs()
    {
        // A track in the paused play state is not advanced past pausedPositionUs.
        if(audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
        {
            return pausedPositionUs;
        }

        // Elapsed realtime since pausedAtUs in microseconds, then converted from playout time to
        // media time by playbackSpeed.
        final long delta  = Util.msToUs(SystemClock.elapsedRealtime()) - pausedAtUs;
        final long deltaUs = Util.getMediaDurationForPlayoutDuration(delta, playbackSpeed);
        // Elapsed microseconds become frames, rounded up: 10000 us at 48000 Hz adds 480 frames,
        // and 10001 us adds 481.
        return pausedPositionUs + Util.scaleLargeValue(deltaUs, sampleRate, 1000000L, RoundingMode.UP);
    }

    /**
     * Once the position reaches the pending discontinuity, reports the wall-clock time at which it
     * was reached.
     */
    public final void notifyPositionDiscontinuity(long positionUs)
    {
        long discontinuityUs = this.pendingDiscontinuityUs;
        // Nothing happens until a discontinuity is pending and the position has reached it.
        if (discontinuityUs != TIME_UNSET && positionUs >= discontinuityUs) {
            // The overshoot is converted to playout time and subtracted from wall-clock now. A
            // 200000 us overshoot at speed 1 gives now minus 200 ms. The pending value is cleared
            // before sending, so each discontinuity is reported once, and owner.output must be an
            // AudioOutput for the cast.
            long playoutDurationUs = Util.getPlayoutDurationForMediaDuration(positionUs - discontinuityUs, playbackSpeed);
            long position = System.currentTimeMillis() - Util.usToMs(playoutDurationUs);
            // Reset variable
            pendingDiscontinuityUs = TIME_UNSET;
            ((AudioOutput) this.owner.output).listeners.sendEvent(-1, new PositionEvent(position));
        }
    }
}
