// Stand-ins for a plugin's channel types (not shipped with this app). The codec is plain: a
// message codec would outgrow every caller, so messages cross the stand-in messenger unencoded.
package messaging

interface ReplyHandler {
    fun handleMessage(message: Any?)
}

class ChannelCodec
