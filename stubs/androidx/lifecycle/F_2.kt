// Stand-in for a renamed androidx.lifecycle observer (library internal, not served here).
package androidx.lifecycle

fun interface F_2 {
    fun onChanged(value: Any?)
}
