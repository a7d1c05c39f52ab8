// Stand-ins for an event library's sink (not shipped with this app): events reach the consumer
// through a task run on the sink's executor.
package sinks

import events.Event
import java.util.concurrent.Executor

class ExecutorSink(private val executor: Executor, private val consumer: (Event) -> Unit) {
    fun executor(): Executor = executor

    fun deliver(event: Event) = consumer(event)
}

/** Kind 1 delivers the event to the sink. */
class DeliverTask(val sink: ExecutorSink, val event: Event, val kind: Int) : Runnable {
    override fun run() = sink.deliver(event)
}
