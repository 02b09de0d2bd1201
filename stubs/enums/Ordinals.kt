// Stand-in for a renamed enum switch-map helper (library internal, not served here).
package enums

object Ordinals {
    /** An enum's ordinal, or an Int state itself. */
    @JvmStatic
    fun of(state: Any?): Int = (state as? Enum<*>)?.ordinal ?: (state as Int)
}
