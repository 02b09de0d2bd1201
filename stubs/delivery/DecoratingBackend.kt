// Stand-in for a datatransport backend that decorates events (library internal, not served here).
package delivery

import backend.Backend
import transport.TransportEvent

class DecoratingBackend(val name: String) : Backend {
    /** The event, marked with this backend's name. */
    fun decorate(event: TransportEvent?): TransportEvent? = event?.copy(backend = name)
}
