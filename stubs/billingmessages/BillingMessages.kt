// Stand-ins for a billing plugin's messages to its Dart side (not shipped with this app): plain
// values, the callback API that sends them, and the reply plumbing of its channel.
package billingmessages

import io.flutter.plugin.common.BinaryMessenger
import java.util.function.Supplier
import messaging.ChannelCodec
import messaging.ReplyHandler
import outcome.ResultCallback

class BillingResultMessage(val responseCode: Int, val debugMessage: String)

class ReportingDetailsResponse(val billingResult: BillingResultMessage?, val externalTransactionToken: String)

class ConfigResponse(val billingResult: BillingResultMessage?, val countryCode: String)

class PurchasesResponse(val billingResult: BillingResultMessage?, val purchases: List<Any?>)

enum class ProductTypeMessage {
    INAPP,
    SUBS,
}

data class UserChoiceProductMessage(val id: String, val offerToken: String?, val type: ProductTypeMessage)

data class UserChoiceDetailsMessage(
    val originalExternalTransactionId: String?,
    val externalTransactionToken: String,
    val products: List<UserChoiceProductMessage>,
)

object Callbacks {
    @JvmStatic
    fun complete(message: Any?, callback: ResultCallback) = callback.success(message)
}

class CallbackApi(val messenger: BinaryMessenger) {
    companion object {
        val codecProvider: Supplier<Any> = Supplier { ChannelCodec() }
    }
}

/** Kind 0 does nothing with what it is given. */
class NoOpAction(val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) {}
}

/** Kind 0 hands the reply to its action. */
class ReplyCallback(val action: (Any?) -> Unit, val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) = action(reply)
}

/** Hands the Dart side's reply on the named channel to the callback. */
class ChannelReplyHandler(val callback: (Any?) -> Unit, val channelName: String, val kind: Int) : ReplyHandler {
    override fun handleMessage(message: Any?) = callback(message)
}
