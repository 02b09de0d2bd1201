// Stand-in for CameraX's DeviceQuirks (library internal, not served here): the quirks that apply
// to this device, found by type.
package quirks

class Quirks(private val items: List<Any>) {
    fun get(type: Class<*>): Any? = items.firstOrNull { type.isInstance(it) }
}

object DeviceQuirks {
    @JvmStatic
    var quirks = Quirks(emptyList())
}
