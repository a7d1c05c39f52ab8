// Stand-in for a futures adapter (not shipped with this app): kind 0 forwards a deferred's
// outcome to a completer: its value, its cancellation, or its failure.
package completion

import futures.FutureCompleter
import java.util.concurrent.CancellationException
import jobs.DeferredHandle
import jobs.JobHandle

class CompleterForwarder(val completer: FutureCompleter, val kind: Int, val job: JobHandle) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        when (cause) {
            null -> completer.set((job as DeferredHandle).getCompleted())
            is CancellationException -> completer.setCancelled()
            else -> completer.setException(cause)
        }
    }
}
