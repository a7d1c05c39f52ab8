// Stand-in for a billing plugin's conversions (not shipped with this app): billing results into
// their messages, and failures into the result callback.
package conversions

import billingmessages.BillingResultMessage
import com.android.billingclient.api.BillingResult
import outcome.CallbackError
import outcome.ResultCallback

object Conversions {
    @JvmStatic
    fun toBillingResultMessage(result: BillingResult?): BillingResultMessage? =
        result?.let { BillingResultMessage(it.responseCode, it.debugMessage) }

    @JvmStatic
    fun toPurchaseMessages(purchases: List<*>?): List<Any?> = purchases?.toList() ?: emptyList()

    @JvmStatic
    fun failWith(callback: ResultCallback, error: CallbackError) = callback.error(error)

    @JvmStatic
    fun <T> singletonListOf(value: T): List<T> = listOf(value)
}
