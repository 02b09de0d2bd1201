// Stand-ins for Google datatransport backends (library internals, not served here).
package backend

interface Backend

/** Backends by name. */
class BackendRegistry(private val backends: Map<String, Backend>) {
    fun get(name: String?): Backend? = backends[name]
}
