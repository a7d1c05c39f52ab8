// Stand-in for a plugin's basic message channel (not shipped with this app): sends each message,
// unencoded, on its channel through the messenger and hands the reply to the reply handler.
package pigeon

import io.flutter.plugin.common.BinaryMessenger
import messaging.ChannelCodec
import messaging.ReplyHandler

class BasicChannel(val messenger: BinaryMessenger, val name: String, val codec: ChannelCodec, val taskQueue: Any?) {
    fun send(message: Any?, reply: ReplyHandler) {
        messenger.send(name, message) { answer -> reply.handleMessage(answer) }
    }
}
