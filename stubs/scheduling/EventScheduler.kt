// Stand-in for datatransport's event scheduler (library internal, not served here).
package scheduling

import backend.BackendRegistry
import guard.SyncGuard
import java.util.logging.Logger

class EventScheduler(val backendRegistry: BackendRegistry, val guard: SyncGuard) {
    companion object {
        @JvmField
        val LOGGER: Logger = Logger.getLogger("EventScheduler")
    }
}
