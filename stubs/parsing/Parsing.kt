// Stand-ins for a media player's parsing types (not shipped with this app): the consumer of timed
// payloads, and a reader over a payload's bytes.
package parsing

interface TimedPayloadConsumer {
    fun forwardEvent(timeUs: Long, output: ByteReader)
}

class ByteReader(private val data: ByteArray) {
    private var position = 0

    fun readRemaining(): ByteArray {
        val bytes = data.copyOfRange(position, data.size)
        position = data.size
        return bytes
    }
}
