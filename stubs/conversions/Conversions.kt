// Stand-in for a billing plugin's conversions (not shipped with this app): billing outcomes into
// their messages, and failures into the result callback.
package conversions

import billingmessages.BillingResultMessage
import outcome.CallbackError
import outcome.ResultCallback
import platform.BillingOutcome

object Conversions {
    @JvmStatic
    fun toBillingResultMessage(outcome: BillingOutcome?): BillingResultMessage? =
        outcome?.let { BillingResultMessage(it.responseCode, it.debugMessage) }

    @JvmStatic
    fun toPurchaseMessages(purchases: List<*>?): List<Any?> = purchases?.toList() ?: emptyList()

    @JvmStatic
    fun failWith(callback: ResultCallback, error: CallbackError) = callback.error(error)

    @JvmStatic
    fun <T> singletonListOf(value: T): List<T> = listOf(value)
}
