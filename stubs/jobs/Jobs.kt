// Stand-ins for a coroutine library's job types (not shipped with this app): a deferred value that
// runs its completion handlers once it completes, and the handler that hands the cause on.
package jobs

interface JobHandle {
    fun onCompletion(onCancelling: Boolean, handler: CompletionHandler)
}

class DeferredHandle : JobHandle {
    private val handlers = mutableListOf<CompletionHandler>()
    private var completed = false
    private var value: Any? = null
    private var cause: Throwable? = null

    fun complete(value: Any?) = finish(value, null)

    fun completeExceptionally(cause: Throwable) = finish(null, cause)

    fun getCompleted(): Any? {
        check(completed) { "This job has not completed yet" }
        cause?.let { throw it }
        return value
    }

    override fun onCompletion(onCancelling: Boolean, handler: CompletionHandler) {
        if (completed) handler(cause) else handlers.add(handler)
    }

    private fun finish(value: Any?, cause: Throwable?): Boolean {
        if (completed) return false
        this.value = value
        this.cause = cause
        completed = true
        handlers.forEach { it(cause) }
        handlers.clear()
        return true
    }
}

/** Kind 1 hands the completion cause to target, a (Throwable?) -> Unit. */
class CompletionHandler(val kind: Int, val target: Any?) : (Throwable?) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(cause: Throwable?) = (target as (Throwable?) -> Unit)(cause)
}
