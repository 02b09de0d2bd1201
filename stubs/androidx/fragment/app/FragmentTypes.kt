// Stand-ins for Fragment transition internals (library internals, not served here): only the
// members DispatchRunnable uses.
package androidx.fragment.app

open class Fragment(private val enterTransitionCallback: Any?) {
    fun getEnterTransitionCallback(): Any? = enterTransitionCallback
}

/** A fragment operation on [fragment]. */
class Operation(@JvmField val fragment: Fragment)

/** Transition info: [isPop] is true for a pop. */
class TransitionInfo(@JvmField val isPop: Boolean)

/** Ends running effects: an ended effect leaves its controller's list. */
class EffectsController {
    val running = ArrayList<SpecialEffect>()

    fun complete(effect: SpecialEffect) {
        running.remove(effect)
    }
}

class EffectInfo(@JvmField val controller: EffectsController)

/** A running special effect. */
class SpecialEffect(@JvmField val info: EffectInfo)
