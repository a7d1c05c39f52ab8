// Plain stand-in for a media player's caption reader (not shipped with this app): CEA-608/708
// parsing would outgrow every caller, so each call takes the reader's remaining bytes unparsed and
// adds them to the outputs as one sample, marked with the kind of data it was read as.
package subtitles

import parsing.ByteReader

class CaptionSample(val userData: Boolean, val timeUs: Long, val bytes: ByteArray)

object CaptionDataReader {
    @JvmStatic
    fun consumeUserData(timeUs: Long, reader: ByteReader, outputs: MutableList<CaptionSample>) {
        outputs.add(CaptionSample(true, timeUs, reader.readRemaining()))
    }

    @JvmStatic
    fun consumeCaptionData(timeUs: Long, reader: ByteReader, outputs: MutableList<CaptionSample>) {
        outputs.add(CaptionSample(false, timeUs, reader.readRemaining()))
    }
}
