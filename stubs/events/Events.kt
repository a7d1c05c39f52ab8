// Stand-ins for an event library's types (not shipped with this app): a listener event that is
// handed each listener, and the event that sinks deliver.
package events

interface ListenerEvent {
    fun accept(value: Any?)
}

class Event
