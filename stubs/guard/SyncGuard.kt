// Stand-ins for datatransport's synchronization guard (library internals, not served here).
package guard

interface SyncGuard

fun interface CriticalSection {
    fun execute(): Any?
}
