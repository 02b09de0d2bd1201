// Stand-ins for renamed library types that DispatchRunnable names in its own package (library
// internals not served here): only the members it uses.
package app.dispatch

import core.FutureAdapter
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
 * Task selected by [kind]: kind 1 configures the encoder session [a] for the request [b] and
 * completes with the config [c]; kind 4 stores the event [c] for the context [b] in the event
 * scheduler [a]'s store.
 */
class TaskDispatcher(val a: Any?, val b: Any?, val c: Any?, val kind: Int) : FutureAdapter.Resolver, CriticalSection {
    override fun attachCompleter(completer: androidx.concurrent.futures.CallbackToFutureAdapter.Completer): Any? {
        val session = a as EncoderSession
        session.config = c as VideoEncoderConfig
        completer.set(c)
        return "configure $session"
    }

    override fun execute(): Any? {
        ((a as EventScheduler).guard as EventStore).persist(b as TransportContext, c)
        return null
    }
}
