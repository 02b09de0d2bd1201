// Stand-in for datatransport's event store (library internal, not served here): keeps the events
// persisted to it, and runs critical sections under its lock.
package store

import guard.CriticalSection
import guard.SyncGuard
import transport.TransportContext

class EventStore : SyncGuard {
    val events = ArrayList<Pair<TransportContext, Any?>>()

    fun persist(context: TransportContext, event: Any?) {
        events.add(context to event)
    }

    fun runCriticalSection(section: CriticalSection): Any? = synchronized(this) { section.execute() }
}
