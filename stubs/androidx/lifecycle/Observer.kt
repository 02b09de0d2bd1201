// Stand-in for androidx.lifecycle's LiveData Observer (not served here).
package androidx.lifecycle

fun interface Observer {
    fun onChanged(value: Any?)
}
