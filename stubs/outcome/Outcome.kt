// Stand-ins for a plugin's result types (not shipped with this app): the callback a reply reaches,
// and the error it may carry instead.
package outcome

interface ResultCallback {
    fun success(value: Any?)

    fun error(error: Throwable)
}

enum class ErrorCode {
    AUTHORIZE_FAILURE,
}

class CallbackError(val code: ErrorCode, override val message: String?, val details: Any?) : Exception(message)
