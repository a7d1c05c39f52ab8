// Stand-ins for a coroutine library's completion types (not shipped with this app): a completer
// that keeps the first value it is given, and a signal that ActionCallback does not keep.
package flow

class Completer {
    var isCompleted = false
        private set
    var value: Any? = null
        private set

    fun complete(value: Any?): Boolean {
        if (isCompleted) return false
        this.value = value
        isCompleted = true
        return true
    }
}

class Signal
