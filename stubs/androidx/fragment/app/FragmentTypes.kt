// Stand-ins for renamed Fragment transition internals (library internals, not served here): only
// the members DispatchRunnable uses.
package androidx.fragment.app

open class Fragment(private val enterTransitionCallback: Any?) {
    fun getEnterTransitionCallback(): Any? = enterTransitionCallback
}

/** A fragment operation: [c] is its fragment. */
class C0_2(@JvmField val c: Fragment)

/** Transition info: [o] is true for a pop. */
class m_2(@JvmField val o: Boolean)

/** Ends running effects: an ended effect leaves its controller's list. */
class EffectsController {
    val running = ArrayList<d_2>()

    fun c(effect: d_2) {
        running.remove(effect)
    }
}

class EffectInfo(@JvmField val a: EffectsController)

/** A running special effect. */
class d_2(@JvmField val c: EffectInfo)

/** Holds the transition implementation in use. */
object q0 {
    @JvmField
    var a: Any? = null
}
