// Stand-ins for an event library's relay (not shipped with this app): events reach the consumer
// through a task run on the relay's executor.
package relay

import events.Event
import java.util.concurrent.Executor

class RelaySink(private val executor: Executor, private val consumer: (Event) -> Unit) {
    fun executor(): Executor = executor

    fun relay(event: Event) = consumer(event)
}

/** Kind 0 relays the event to the sink. */
class RelayTask(val sink: RelaySink, val event: Event, val kind: Int) : Runnable {
    override fun run() = sink.relay(event)
}
