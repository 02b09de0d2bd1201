// Stand-in for a renamed CameraX future callback (library internal, not served here): keeps the
// outcome it was handed.
package callback

import com.google.common.util.concurrent.FutureCallback

class DispatchCallback(val owner: Any?, val session: Any?, val kind: Int, val flag: Boolean) : FutureCallback<Any?> {
    var outcome: Any? = null

    override fun onSuccess(result: Any?) {
        outcome = result
    }

    override fun onFailure(t: Throwable) {
        outcome = t
    }
}
