// Stand-ins for a futures library's types (not shipped with this app): the resolver that gives a
// completer, and the completer that keeps the first outcome it is given.
package futures

interface FutureResolver {
    fun asFuture(completer: FutureCompleter): Any
}

class FutureCompleter {
    var isDone = false
        private set
    var value: Any? = null
        private set
    var exception: Throwable? = null
        private set
    var isCancelled = false
        private set

    fun set(value: Any?): Boolean = finish { this.value = value }

    fun setException(t: Throwable): Boolean = finish { exception = t }

    fun setCancelled(): Boolean = finish { isCancelled = true }

    private fun finish(outcome: () -> Unit): Boolean {
        if (isDone) return false
        outcome()
        isDone = true
        return true
    }
}
