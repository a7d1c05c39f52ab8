// Stand-ins for a task library's listeners (not shipped with this app).
package tasks

interface SuccessCallback {
    fun deliver(result: Any?)
}

interface FailureCallback {
    fun onError(e: Exception)
}
