/*
 * Pins down rules of shared helpers: the cap and order of handled ride ids, the format and
 * cleaning of the active-ride entries in shared preferences, and the bounds of a duty-check
 * window. It also checks several DispatchRunnable constructors, each of which decides what run
 * does from its arguments. These cover passing a query result or error to a listener, choosing
 * between two runnables by a processor's released flag, scheduling a transport event through a
 * backend found by name, and releasing an AudioTrack with its listener told on the main looper.
 */
package com.jaldavik.tnta

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import app.booking.incoming.DutyCheckResponder
import app.booking.incoming.IncomingRideStore
import backend.BackendRegistry
import core.ScheduleCallback
import app.dispatch.DispatchRunnable
import app.dispatch.ResultListener
import app.dispatch.ResultRelay
import delivery.DecoratingBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import processing.SurfaceProcessor
import renderer.GlRenderer
import scheduling.EventScheduler
import sink.AudioOutput
import store.EventStore
import support.AudioTrackListener
import transport.TransportContext
import transport.TransportEvent
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Before
    fun setUp() = Host.reset()

    @Test
    fun onlyTheLatestFiftyHandledRideIdsAreKept() {
        // Fifty-two ids are marked, then ride-52 again. With a cap of fifty, the oldest two,
        // ride-1 and ride-2, are gone, and the repeat adds no second entry, leaving ride-3 to
        // ride-52, oldest first.
        for (i in 1..52) IncomingRideStore.markRideHandled(Host.app, "ride-$i")
        IncomingRideStore.markRideHandled(Host.app, "ride-52")
        val kept = IncomingRideStore.loadHandledRideIds(Host.app)
        assertEquals((3..52).map { "ride-$it" }, kept)
    }

    @Test
    fun expiredAndMalformedActiveEntriesAreDropped() {
        val later = System.currentTimeMillis() + 60_000
        // Entries are id@expiry-millis joined by commas. b expired long ago at 1000 ms, "@later"
        // has an empty id, c@soon has no number and plain has no @, so only a and d survive, in
        // stored order.
        Host.prefs().edit().putString("flutter.incoming_native_active",
            "a@$later,b@1000,@$later,c@soon,plain,d@$later").commit()
        assertEquals(listOf("a", "d"), IncomingRideStore.loadActiveRides(Host.app).keys.toList())

        // Marking e rewrites the whole string from the cleaned entries, so the dropped ones also
        // vanish from storage, and e goes last.
        IncomingRideStore.markRideActive(Host.app, "e", later)
        assertEquals("a@$later,d@$later,e@$later", Host.prefs().getString("flutter.incoming_native_active", null))
    }

    @Test
    fun aDutyCheckWindowOutsideOneToOneHundredTwentySecondsFallsBackToTen() {
        // A null, a non-number or a value outside 1 to 120 gives 10. Both bounds are kept, and
        // surrounding spaces are trimmed, so " 30 " gives 30.
        assertEquals(listOf(10, 10, 10, 1, 120, 10, 30),
            listOf(null, "soon", "0", "1", "120", "121", " 30 ").map { DutyCheckResponder.parseSeconds(it) })
    }

    @Test
    fun dispatchRelaysAQueryOutcomeAndPicksTheProcessorBranch() {
        val got = ArrayList<Any?>()
        val relay = ResultRelay(object : ResultListener {
            override fun onSuccess(results: List<*>?) { got.add(results) }
            override fun onError(error: Throwable) { got.add(error.message) }
        })
        // With an error, the relay passes the error's message to onError; with null, it passes the
        // list to onSuccess unchanged.
        DispatchRunnable(IllegalStateException("offline"), relay, listOf("x"), 0).run()
        DispatchRunnable(null, relay, listOf("x"), 0).run()
        assertEquals(listOf("offline", listOf("x")), got)

        val processor = SurfaceProcessor(GlRenderer())
        val branch = ArrayList<String>()
        // The active runnable runs while the processor is not released, and the other one runs
        // once released is set.
        DispatchRunnable(processor, Runnable { branch.add("released") }, Runnable { branch.add("active") }, 4).run()
        processor.released = true
        DispatchRunnable(processor, Runnable { branch.add("released") }, Runnable { branch.add("active") }, 4).run()
        assertEquals(listOf("active", "released"), branch)
    }

    @Test
    fun dispatchSchedulesATransportEventAndReportsTheOutcome() {
        val store = EventStore()
        // Only backend cct is registered. The cct event is stored tagged with that name and the
        // callback gets null; the missing backend gives the callback an IllegalArgumentException
        // and stores nothing.
        val scheduler = EventScheduler(BackendRegistry(mapOf("cct" to DecoratingBackend("cct"))), store)
        val outcomes = ArrayList<Exception?>()
        val callback = object : ScheduleCallback {
            override fun onSchedule(error: Exception?) { outcomes.add(error) }
        }
        DispatchRunnable(scheduler, TransportContext("cct"), callback, TransportEvent("ping")).run()
        DispatchRunnable(scheduler, TransportContext("missing"), callback, TransportEvent("ping")).run()
        assertEquals(listOf(TransportEvent("ping", "cct")), store.events.map { it.second })
        assertEquals(2, outcomes.size)
        assertNull(outcomes[0])
        assertTrue(outcomes[1] is IllegalArgumentException)
    }

    @Test
    fun dispatchReleasesAnAudioTrackAndTellsItsListener() {
        val track = AudioTrack.Builder().setAudioFormat(
            AudioFormat.Builder().setSampleRate(8000).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
        ).setBufferSizeInBytes(1600).build()
        var released = false
        AudioOutput.pendingReleaseCount = 1
        // A fresh single-thread executor is installed and kept in a local so its shutdown can be
        // checked after the run.
        AudioOutput.releaseExecutor = Executors.newSingleThreadExecutor()
        val executor = AudioOutput.releaseExecutor
        val listener = object : AudioTrackListener {
            override fun onAudioTrackReleased() { released = true }
        }
        DispatchRunnable(track, Handler(Looper.getMainLooper()), listener, 28).run()
        // run releases the track at once, but the listener is told only after idle runs the posted
        // callback. By then the executor is shut down and the pending count is back at zero.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.state)
        assertFalse(released)
        Host.idle()
        assertTrue(released)
        assertTrue(executor.isShutdown)
        assertEquals(0, AudioOutput.pendingReleaseCount)
    }
}
