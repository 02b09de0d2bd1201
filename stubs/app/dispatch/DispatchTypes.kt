// Stand-ins for renamed library types that DispatchRunnable names in its own package (library
// internals not served here): only the members it uses.
package app.dispatch

import androidx.concurrent.futures.CallbackToFutureAdapter
import core.LiveDataOwner
import core.ObservableValue
import encoder.VideoEncoderConfig
import guard.CriticalSection
import processing.EncoderSession
import scheduling.EventScheduler
import store.EventStore
import transport.TransportContext
import video.SurfaceUpdateListener

interface ResultListener {
    fun onSuccess(results: List<*>?)
    fun onError(error: Throwable)
}

/** Relays a query's outcome to its listener. */
class ResultRelay(val listener: ResultListener)

/** An entry found by key that owns an observable value. */
class KeyedEntry(private val entryKey: String?, private val value: ObservableValue?) : LiveDataOwner {
    fun key(): String? = entryKey

    override fun observable(): ObservableValue? = value
}

/** The time base of frames given to an encoder. */
class TimebaseInfo(val name: String)

interface StateObserver {
    fun onNewData(value: Any?)
}

class UpdateRegistry {
    val entries: MutableList<SurfaceUpdateListener?> = ArrayList()
}

abstract class SurfaceUpdateOwner {
    val registry = UpdateRegistry()
    val pending = HashSet<SurfaceUpdateListener?>()
}

class SurfaceUpdateController : SurfaceUpdateOwner()

/**
 * Task selected by [kind]: kind 1 configures the encoder session [first] for the request
 * [second] and completes with the config [third]; kind 4 stores the event [third] for the context
 * [second] in the event scheduler [first]'s store.
 */
class TaskDispatcher(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : CallbackToFutureAdapter.Resolver, CriticalSection {
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer): Any? {
        val session = first as EncoderSession
        session.config = third as VideoEncoderConfig
        completer.set(third)
        return "configure $session"
    }

    override fun execute(): Any? {
        ((first as EventScheduler).guard as EventStore).persist(second as TransportContext, third)
        return null
    }
}
