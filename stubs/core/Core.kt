// Stand-ins for CameraX core internals (library internals, not served here): only the members
// DispatchRunnable uses.
package core

import android.util.Range
import android.util.Size
import androidx.lifecycle.Observer
import com.google.common.util.concurrent.FutureCallback
import processing.EncoderSession
import processing.ProcessorOutput

class DynamicRangeSpec(val name: String)

class ObservableValue {
    val observers = ArrayList<Observer>()

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }
}

interface LiveDataOwner {
    fun observable(): ObservableValue?
}

/** Keeps which entry each processor output is bound to. */
class OutputBinder {
    val bound = HashMap<ProcessorOutput?, Map.Entry<*, *>?>()

    fun bindOutput(output: ProcessorOutput?, entry: Map.Entry<*, *>?) {
        bound[output] = entry
    }
}

/** Told once whether an event was scheduled: null on success, else the error. */
interface ScheduleCallback {
    fun onSchedule(error: Exception?)
}

/** Moves the encoder session to ready (3) when configuring succeeds, released (4) when it fails. */
class SessionCallback(val session: EncoderSession, val kind: Int) : FutureCallback<Any?> {
    override fun onSuccess(result: Any?) {
        session.state = 3
    }

    override fun onFailure(t: Throwable) {
        session.state = 4
    }
}

object StateNames {
    @JvmStatic
    fun describe(state: Any?): String = (state as? Enum<*>)?.name ?: state.toString()
}

class SurfaceRequestInfo(val resolution: Size, val frameRateRange: Range<*>, val dynamicRange: DynamicRangeSpec?) {
    var serviced = false

    fun isServiced() = serviced
}
