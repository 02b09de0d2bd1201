/*
 * One Runnable type performs many small, unrelated tasks, chosen by the integer opcode. Each
 * branch of run() casts first, second, third and, for opcodes 22 and 23, fourth back to the types
 * its caller stored, then acts on them. A mismatch between the opcode and the argument types
 * surfaces as ClassCastException only when run() executes. The secondary constructors fix the
 * opcode and slot layout for opcodes 3, 6, 16, 22 and 23, reordering arguments where the branch
 * reads them in other slots. Opcodes outside 0 to 28 fetch an ID token for a Flutter auth user.
 */
package app.dispatch

import android.content.Context
import android.media.AudioTrack
import android.os.Build
import android.os.Handler
import android.util.Range
import android.util.Size
import android.view.View
import android.view.ViewGroup

import androidx.camera.video.internal.compat.quirk.MediaCodecDefaultDataSpaceQuirk
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk
import androidx.camera.video.internal.config.VideoEncoderConfigVideoProfileResolver
import androidx.concurrent.futures.CallbackToFutureAdapter

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.appcheck.safetynet.internal.SafetyNetAppCheckProvider
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.PipelineResultObserver
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.util.AsyncQueue

import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth

import audio.AudioSource
import audio.AudioStreamWrapper
import audio.RecordingCallback
import audiocompat.AudioRecordCompat
import backend.Backend
import callback.DispatchCallback
import checks.Preconditions
import core.DynamicRangeSpec
import core.LiveDataOwner
import core.OutputBinder
import core.ScheduleCallback
import core.SessionCallback
import core.StateNames
import core.SurfaceRequestInfo
import delivery.DecoratingBackend
import emoji.EmojiConfigLoader
import emoji.FontMetadataLoader
import emoji.LoaderCallbackWrapper
import encoder.CallbackTask
import encoder.CodecCallback
import encoder.DataSpace
import encoder.EncodeException
import encoder.EncoderCallback
import encoder.EncoderImpl
import encoder.ObserverRegistry
import encoder.SurfaceInput
import encoder.VideoEncoderConfig
import encoderconfig.DefaultConfigSupplier
import encoderconfig.MimeResolver
import enums.Ordinals
import executors.CallbackExecutor
import futures.FailedFuture
import futures.FutureUtils
import guard.SyncGuard
import log.CameraLog
import pipeline.PipelineRequest
import playback.PeriodInfo
import player.PlayerHolder
import player.PlayerImpl
import processing.EncoderSession
import processing.ProcessorOutput
import processing.SurfaceProcessor
import quirks.DeviceQuirks
import renderer.GlProcessor
import scheduling.EventScheduler
import sink.AudioOutput
import source.MediaPeriodKey
import store.EventStore
import support.AudioTrackListener
import support.VideoEncoderConfigBuilder
import tasks.ListenerTask
import tracking.MediaPeriodQueueTracker
import transport.TransportContext
import transport.TransportEvent
import utils.Utils
import video.AudioStreamCallback
import video.MediaSettings
import video.SessionFutureResolver
import video.SurfaceRequestHandler
import video.SurfaceUpdateListener
import video.VideoRecorder

import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.logging.Logger

/**
 * Runnable that performs one of several small tasks: [opcode] selects the task,
 * [first], [second], [third] and [fourth] hold its arguments.
 */
class DispatchRunnable(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val opcode: Int,
    @JvmField val fourth: Any? = null,
) : Runnable {

    /**
     * Fixes opcode 3, which initializes the processor's renderer for the given dynamic range and
     * then completes the completer; the arguments keep their order.
     */
    constructor(
        processor: SurfaceProcessor?,
        dynamicRange: DynamicRangeSpec?,
        completer: CallbackToFutureAdapter.Completer?,
    ) : this(processor, dynamicRange, completer, 3)

    /**
     * Fixes opcode 6, the same renderer initialization as opcode 3 but for a GlProcessor.
     */
    constructor(
        processor: GlProcessor?,
        dynamicRange: DynamicRangeSpec?,
        completer: CallbackToFutureAdapter.Completer?,
    ) : this(processor, dynamicRange, completer, 6)

    /**
     * Stores the task source in second and the mutations in third, because branch 16 reads them in
     * that order before calling FirestoreClient.write(client, mutations, source).
     */
    constructor(client: FirestoreClient?, mutations: List<*>?, source: TaskCompletionSource<*>?) :
        this(client, source, mutations, 16)

    /**
     * The event moves to third and the callback to the optional fourth slot, which is the layout
     * branch 22 reads; the context stays second.
     */
    constructor(
        scheduler: EventScheduler?,
        context: TransportContext?,
        callback: ScheduleCallback?,
        event: TransportEvent?,
    ) : this(scheduler, context, event, 22, callback)

    /**
     * The cause moves to first and the kind to fourth, so branch 23 can build
     * EncodeException(kind, message, cause). For example, kind 2 is boxed into fourth and unboxed
     * again by the cast to Int.
     */
    constructor(callback: EncoderCallback?, kind: Int, message: String?, cause: Throwable?) :
        this(cause, callback, message, 23, kind)

    /**
     * Each branch runs synchronously on the calling thread, and any exception a branch does not
     * catch propagates to whatever runs this Runnable.
     */
    override fun run() {
        when (opcode) {
            0 -> {
                // Branch 0 reports a result pair to the relay's listener. A non-null error always
                // wins, so results are delivered only when error is null, and they may themselves
                // be null.
                val error = first as Throwable?
                val relay = second as ResultRelay
                val results = third as List<*>?
                if (error != null) {
                    relay.listener.onError(error)
                } else {
                    relay.listener.onSuccess(results)
                }
            }
            1 -> {
                // Branch 1 removes observer from the LiveData of the first entry whose key equals
                // key. The comparison uses ==, so a null key matches an entry whose key() is null.
                val entries = first as ArrayList<*>
                val observer = second as androidx.lifecycle.Observer
                val key = third as String?

                try {
                    // Every entry must be a KeyedEntry; a ClassCastException is not caught here,
                    // because only IllegalArgumentException is swallowed.
                    for (entry in entries) {
                        if ((entry as KeyedEntry).key() == key) {
                            val owner: LiveDataOwner? = entry
                            if (owner != null) {
                                val liveData = owner.observable()
                                liveData?.removeObserver(observer)
                            }
                            // The loop stops at the first match, so later entries with the same
                            // key keep the observer.
                            break
                        }
                    }
                } catch (ignored: IllegalArgumentException) {
                }
            }
            2 -> {
                // Branch 2 builds an emoji config from the loader's context, gives the executor to
                // the FontMetadataLoader, and starts loading with a callback wrapped to use that
                // executor.
                val loader = first as EmojiConfigLoader
                val callback = second as androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
                val executor = third as ThreadPoolExecutor
                try {
                    val config = Utils.createEmojiConfig(loader.context)
                    if (config != null) {
                        val metadataLoader = config.metadataLoader as FontMetadataLoader
                        // Writing the field under metadataLoader.lock orders this store with any
                        // access made under the same lock.
                        synchronized(metadataLoader.lock) { metadataLoader.executor = executor }
                        config.metadataLoader.load(LoaderCallbackWrapper(callback, executor))
                    } else {
                        // A missing config becomes an exception, so the catch below reports it the
                        // same way as any load failure.
                        throw RuntimeException(
                            "EmojiCompat font provider not available on this device.",
                        )
                    }
                } catch (th: Throwable) {
                    // Any failure is reported to callback and the executor is shut down, including
                    // a ClassCastException when the metadata loader is not a FontMetadataLoader.
                    // On success the executor stays running for the load.
                    callback.onFailed(th)
                    executor.shutdown()
                }
            }
            3 -> {
                // Branch 3 completes the future with null once the renderer is initialized. Only a
                // RuntimeException is routed into the completer; other Throwables propagate to the
                // caller.
                val processor = first as SurfaceProcessor
                val dynamicRange = second as DynamicRangeSpec?
                val completer = third as CallbackToFutureAdapter.Completer

                try {
                    val renderer = processor.renderer
                    renderer.init(dynamicRange)
                    completer.set(null)
                } catch (th: RuntimeException) {
                    completer.setException(th)
                }
            }
            4 -> {
                // Branch 4 runs exactly one of the two runnables, picked by the processor's
                // released flag at the moment this runs.
                val processor = first as SurfaceProcessor
                val whenReleased = second as Runnable
                val whenActive = third as Runnable
                if (processor.released) {
                    whenReleased.run()
                } else {
                    whenActive.run()
                }
            }
            5 -> {
                // Branch 5 forwards to the binder unchanged; both output and entry may be null.
                val binder = first as OutputBinder
                val output = second as ProcessorOutput?
                val entry = third as Map.Entry<*, *>?
                binder.bindOutput(output, entry)
            }
            6 -> {
                // Branch 6 mirrors branch 3 for a GlProcessor, with the same RuntimeException-only
                // routing.
                val processor = first as GlProcessor

                val dynamicRange = second as DynamicRangeSpec?
                val completer = third as CallbackToFutureAdapter.Completer

                try {
                    processor.renderer.init(dynamicRange)
                    completer.set(null)
                } catch (th: RuntimeException) {
                    completer.setException(th)
                }
            }
            7 -> {
                // Branch 7 mirrors branch 4 for a GlProcessor.
                val processor = first as GlProcessor
                val whenReleased = second as Runnable
                val whenActive = third as Runnable
                if (processor.released) {
                    whenReleased.run()
                } else {
                    whenActive.run()
                }
            }
            8 -> {
                // Branch 8 either logs and drops a surface request, or builds a fresh
                // EncoderSession. In the second case it resolves a VideoEncoderConfig, configures
                // the session and installs it as the recorder's current session.
                val handler = first as SurfaceRequestHandler
                val request = second as SurfaceRequestInfo
                val timebase = third as TimebaseInfo?

                // A serviced request, or one already bound to a persistent recording, is ignored.
                var ignoreRequest = request.isServiced()
                if (!ignoreRequest) {
                    val currentSession = handler.recorder.encoderSession
                    // State indexes 1 and 3 drop the request only when it is the session's own
                    // request and the recorder has no persistent recording. Indexes 0, 2 and 4
                    // keep the request, and any other index throws.
                    val stateIndex = Ordinals.of(currentSession.state)
                    if (stateIndex == 1 || stateIndex == 3) {
                        if (currentSession.surfaceRequest === request &&
                            !handler.recorder.hasPersistentRecording()
                        ) {
                            ignoreRequest = true
                        }
                    } else if (stateIndex != 0 && stateIndex != 2 && stateIndex != 4) {
                        throw IllegalStateException(
                            "State " +
                                    StateNames.describe(
                                        currentSession.state
                                    ) +
                                    " is not handled",
                        )
                    }
                }

                if (ignoreRequest) {
                    CameraLog.warn(
                        "Recorder",
                        "Ignore the SurfaceRequest " +
                                request +
                                " isServiced: " +
                                request.isServiced() +
                                " VideoEncoderSession: " +
                                handler.recorder.encoderSession + " has been configured with a persistent in-progress recording."
                    )
                } else {
                    val recorder = handler.recorder
                    // A new session is created for every accepted request, using the recorder's
                    // encoder factory and both of its executors.
                    val session = EncoderSession(recorder.encoderFactory, recorder.sequentialExecutor, recorder.executor)

                    val mediaSettings = VideoRecorder.currentValue(handler.recorder.mediaSpec) as MediaSettings
                    val dynamicRange = request.dynamicRange
                    // The mime type and the optional profile come from the request's dynamic
                    // range, the current media settings and the recorder's encoder profiles.
                    val mimeInfo = MimeResolver.resolve(dynamicRange, mediaSettings, handler.recorder.encoderProfiles)

                    val videoSettings = mediaSettings.videoSettings
                    val resolution: Size = request.resolution
                    val frameRateRange: Range<*> = request.frameRateRange
                    val profile = mimeInfo.profile

                    // With a resolved profile, the profile-based resolver builds the config.
                    // Otherwise the default supplier derives it from the settings, resolution and
                    // frame-rate range alone. Either way, get() returns the config directly.
                    var config = (if (profile != null) {
                        VideoEncoderConfigVideoProfileResolver(
                            mimeInfo.mimeType,
                            timebase,
                            videoSettings,
                            resolution,
                            profile,
                            dynamicRange,
                            frameRateRange,
                            3,
                        )
                    } else {
                        DefaultConfigSupplier(
                            mimeInfo.mimeType,
                            timebase,
                            videoSettings,
                            resolution,
                            dynamicRange,
                            frameRateRange,
                        )
                    }).get() as VideoEncoderConfig

                    val dataSpaceQuirkEnabled = handler.recorder.dataSpaceQuirkEnabled

                    // With the quirk present, an unspecified data space is replaced by the default one.
                    if (config.dataSpace === DataSpace.UNSPECIFIED) {
                        val quirk = DeviceQuirks.quirks.get(
                            MediaCodecDefaultDataSpaceQuirk::class.java,
                        ) as MediaCodecDefaultDataSpaceQuirk?

                        if (dataSpaceQuirkEnabled && quirk != null) {
                            val dataSpace = DataSpace.SDR_DEFAULT
                            // The builder copies every field of the current config and then
                            // overrides only the data space with SDR_DEFAULT; the result replaces
                            // config.
                            val builder = VideoEncoderConfigBuilder()
                            builder.mimeType = config.mimeType
                            builder.profile = config.profile
                            builder.inputTimebase = config.inputTimebase
                            builder.resolution = config.resolution
                            builder.colorFormat = config.colorFormat
                            builder.dataSpace = config.dataSpace
                            builder.frameRate = config.frameRate
                            builder.captureFrameRate = config.captureFrameRate
                            builder.iFrameInterval = config.iFrameInterval
                            builder.bitrate = config.bitrate
                            builder.dataSpace = dataSpace
                            config = builder.build()
                        }
                    }

                    // The recorder keeps the final config, after any data-space override, before
                    // the session is configured.
                    handler.recorder.videoEncoderConfig = config

                    val future: ListenableFuture<*>
                    // A session state other than index 0 yields an already-failed future instead
                    // of throwing, so the DispatchCallback below still receives an outcome.
                    if (Ordinals.of(session.state) != 0) {
                        val error = IllegalStateException(
                            "configure() shouldn't be called in " + StateNames.describe(session.state),
                        )
                        future = FailedFuture(error, 1)
                    } else {
                        session.state = 2
                        session.surfaceRequest = request
                        CameraLog.debug("VideoEncoderSession", "Create VideoEncoderSession: $session")
                        // The ready and released futures are created before the configure future,
                        // each resolved by a SessionFutureResolver with selector 0 or 1.
                        session.readyFuture = CallbackToFutureAdapter.getFuture(SessionFutureResolver(session, 0))
                        session.releasedFuture = CallbackToFutureAdapter.getFuture(SessionFutureResolver(session, 1))
                        val configureFuture = CallbackToFutureAdapter.getFuture(TaskDispatcher(session, request, config, 1))
                        FutureUtils.addCallback(
                            configureFuture,
                            SessionCallback(session, 27),
                            session.executor as Executor,
                        )
                        // SessionCallback observes configureFuture directly, while the wrapped
                        // future is the one the recorder callback below observes.
                        future = FutureUtils.nonCancellationPropagating(configureFuture)
                    }
                    val currentRecorder = handler.recorder
                    // The new session replaces the recorder's current one even when configuration
                    // failed. The outcome is then delivered on the sequential executor through
                    // DispatchCallback selector 21.
                    currentRecorder.encoderSession = session
                    FutureUtils.addCallback(
                        future,
                        DispatchCallback(
                            handler,
                            session,
                            21,
                            false,
                        ),
                        currentRecorder.sequentialExecutor,
                    )
                }
            }
            9 -> {
                // Branch 9 must run on the main thread. It sets cancelled before removing listener
                // from both the registry list and the pending collection; removing a listener that
                // is absent from the list is a no-op.
                val cancelled = first as AtomicBoolean
                val owner: SurfaceUpdateOwner = second as SurfaceUpdateController
                val listener = third as SurfaceUpdateListener?
                Preconditions.checkState(
                    Utils.isMainThread(),
                    "Surface update cancellation should only occur on main thread.",
                )
                cancelled.set(true)
                @Suppress("UNCHECKED_CAST")
                (owner.registry.entries as ArrayList<Any?>).remove(listener)
                owner.pending.remove(listener)
            }
            10 -> {
                // Callback and executor are stored only while the source is at index 0. Index 1 or
                // 2 throws AssertionError, and any other index leaves them unchanged without
                // error.
                val source = first as AudioSource
                val executor = second as Executor?
                val callback = third as DispatchCallback?
                val stateIndex = Ordinals.of(source.state)
                if (stateIndex != 0) {
                    if (stateIndex == 1 || stateIndex == 2) {
                        throw AssertionError(
                            "The audio recording callback must be registered before the audio source is started.",
                        )
                    }
                } else {
                    source.callbackExecutor = executor
                    source.callback = callback
                }
            }

            11 -> {
                // Branch 11 requires a stream that has neither started nor been released, then
                // stores the callback and executor. On Android Q and later it re-registers the
                // recording callback with the new executor.
                val wrapper = first as AudioStreamWrapper
                val callback = second as AudioStreamCallback?
                val executor = third as CallbackExecutor?
                val stream = wrapper.stream
                Preconditions.checkState(
                    !stream.started.get(),
                    "AudioStream can not be " + "started when setCallback.",
                )
                stream.checkNotReleased()
                stream.callback = callback
                stream.callbackExecutor = executor
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val currentCallback = stream.recordingCallback
                    if (currentCallback != null) {
                        // An existing recording callback is unregistered and then reused, not
                        // replaced; a new RecordingCallback is created only when none exists yet.
                        AudioRecordCompat.unregisterRecordingCallback(stream.audioRecord, currentCallback)
                    }
                    if (stream.recordingCallback == null) {
                        stream.recordingCallback = RecordingCallback(stream)
                    }
                    AudioRecordCompat.registerRecordingCallback(
                        stream.audioRecord,
                        executor,
                        stream.recordingCallback,
                    )
                }
            }
            12 -> {
                // Branch 12 ends the view transition on the container before telling the effect's
                // controller that the effect is complete.
                val container = first as ViewGroup
                val view = second as View?
                val effect = third as androidx.fragment.app.SpecialEffect
                container.endViewTransition(view)
                effect.info.controller.complete(effect)
            }
            13 -> {
                val firstOperation = first as androidx.fragment.app.Operation
                val lastOperation = second as androidx.fragment.app.Operation
                val info = third as androidx.fragment.app.TransitionInfo
                val inFragment = firstOperation.fragment
                val outFragment = lastOperation.fragment
                val isPop = info.isPop
                // Branch 13 chooses a fragment by isPop: the last operation's fragment when
                // popping, otherwise the first operation's fragment.
                if (isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }

            14 -> {

                // Branches 14 to 21 each cast their slots in order and forward them to one static
                // helper. Only opcode 16 relies on the constructor swapping its arguments.
                val availability = first as GoogleApiAvailability?
                val context = second as Context?
                val source = third as TaskCompletionSource<*>?
                SafetyNetAppCheckProvider.checkAvailability(availability, context, source)
            }
            15 -> {
                val listener = first as AsyncEventListener?
                val value = second
                val error = third as FirebaseFirestoreException?
                AsyncEventListener.dispatchEvent(listener, value, error)
            }
            16 -> {
                val client = first as FirestoreClient?
                val source = second as TaskCompletionSource<*>?
                val mutations = third as List<*>?
                FirestoreClient.write(client, mutations, source)
            }
            17 -> {
                val client = first as FirestoreClient?
                val reader = second as BundleReader?
                val task = third as LoadBundleTask?
                FirestoreClient.loadBundle(client, reader, task)
            }
            18 -> {
                val client = first as FirestoreClient?
                val pipeline = second as PipelineRequest?
                val observer = third as PipelineResultObserver?
                FirestoreClient.executePipeline(client, pipeline, observer)
            }
            19 -> {
                val client = first as FirestoreClient?
                val name = second as String?
                val source = third as TaskCompletionSource<*>?
                FirestoreClient.getNamedQuery(client, name, source)
            }
            20 -> {
                // Branch 20 forwards the task, the failure array and the semaphore to
                // AsyncQueue.runSync in that order.
                val task = first as Runnable?
                val failure = second as Array<Throwable>?
                val done = third as Semaphore?
                AsyncQueue.runSync(task, failure, done)
            }
            21 -> {
                val task = first as Callable<*>?
                val executor = second as Executor?
                val source = third as TaskCompletionSource<*>?
                AsyncQueue.callTask(task, executor, source)
            }
            22 -> {
                // Branch 22 looks up the backend for the context's backend name, decorates the
                // event, and stores it inside the guard's critical section. It reports null on
                // success, or the error, to the optional callback.
                val scheduler = first as EventScheduler
                val context = second as TransportContext
                val backendName = context.backendName
                val event: TransportEvent? = third as TransportEvent?
                val callback = fourth as ScheduleCallback?

                val logger: Logger = EventScheduler.LOGGER
                try {
                    val backend: Backend? = scheduler.backendRegistry.get(backendName)
                    // An unregistered backend is not thrown. It is logged and passed to callback
                    // as an IllegalArgumentException; for example, backend name x gives "Transport
                    // backend 'x' is not registered".
                    if (backend == null) {
                        val message = "Transport backend '" + backendName + "' is not registered"
                        logger.warning(message)
                        callback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        // Casting the backend to DecoratingBackend or the guard to EventStore can
                        // throw, and the catch below reports that like any other scheduling error.
                        val decorated = (backend as DecoratingBackend).decorate(event)
                        val guard: SyncGuard = scheduler.guard
                        // The critical section runs TaskDispatcher opcode 4 with the scheduler,
                        // context and decorated event.
                        val task = TaskDispatcher(scheduler, context, decorated, 4)
                        (guard as EventStore).runCriticalSection(task)
                        callback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    logger.warning(
                        "Error scheduling event " + e.message,
                    )
                    // Every caught exception is logged and passed to callback; with a null
                    // callback, failures are only logged.
                    callback?.onSchedule(e)
                }
            }
            23 -> {
                // Branch 23 builds an EncodeException whose kind comes from fourth, so fourth must
                // hold a non-null Int or the cast throws.
                val callback = second as EncoderCallback
                val message = third as String?
                val cause = first as Throwable?
                callback.onEncodeError(EncodeException(fourth as Int, message, cause))
            }
            24 -> {
                // Branch 24 finishes stopping the encoder. Unless its state is 8, it stops or
                // flushes the codec; it then runs onStopped and either releases the encoder or
                // resets and restarts it.
                val encoder = first as EncoderImpl
                val returnedBuffers = second as ArrayList<*>
                val onStopped = third as Runnable
                if (encoder.state != 8) {
                    if (!returnedBuffers.isEmpty()) {
                        CameraLog.debug(encoder.tag, "encoded data and input buffers are returned")
                    }
                    // A surface input whose source has not stopped, on a device without the
                    // stop-after-surface-removal quirk, gets stop() or flush() according to
                    // stopInsteadOfFlush and sets skipReset. Every other input just gets stop().
                    if (encoder.input is SurfaceInput && !encoder.sourceStopped &&
                        DeviceQuirks.quirks.get(StopCodecAfterSurfaceRemovalCrashMediaServerQuirk::class.java) == null
                    ) {
                        if (encoder.stopInsteadOfFlush) {
                            CameraLog.debug(encoder.tag, "mMediaCodec.stop()")
                            encoder.mediaCodec.stop()
                        } else {
                            CameraLog.debug(encoder.tag, "mMediaCodec.flush()")
                            encoder.mediaCodec.flush()
                        }
                        encoder.skipReset = true
                    } else {
                        CameraLog.debug(encoder.tag, "mMediaCodec.stop()")
                        encoder.mediaCodec.stop()
                    }
                }
                // onStopped runs before the state is read, so any state change it makes decides
                // the branch below.
                onStopped.run()
                val previousState = encoder.state
                // State 7 releases the encoder. Other states move to state 1, resetting first
                // unless skipReset is set. For example, previousState 6 gives setState(1), start()
                // and then pause(); previousState 5 gives setState(1) and start().
                if (previousState == 7) {
                    encoder.releaseInternal()
                } else {
                    if (!encoder.skipReset) {
                        encoder.reset()
                    }
                    encoder.setState(1)
                    if (previousState == 5 || previousState == 6) {
                        encoder.start()
                        if (previousState == 6) {
                            encoder.pause()
                        }
                    }
                }
            }
            25 -> {
                // Branch 25 records the observer with its executor, then immediately posts the
                // registry's current value to that observer on that executor.
                val registry = first as ObserverRegistry
                val observer = second as StateObserver
                val executor = third as Executor
                val observers = registry.observers
                observers.put(observer, executor)
                val value = registry.value
                executor.execute(tasks.ValueDeliveryTask(17, observer, value))
            }
            26 -> {
                // Unless the encoder's state is 8, branch 26 posts CallbackTask selector 1 to the
                // executor. A rejected post is logged and not rethrown.
                val codecCallback = first as CodecCallback
                val executor = second as Executor
                val callback = third as EncoderCallback
                val encoder = codecCallback.encoder
                if (encoder.state != 8) {
                    try {
                        executor.execute(CallbackTask(callback, 1))
                    } catch (e: RejectedExecutionException) {
                        CameraLog.error(encoder.tag, "Unable to post to the supplied executor.", e)
                    }
                }
            }
            27 -> {
                // Branch 27 replaces the tracker's queue with a copy of the built list. With a
                // non-empty queue, the head becomes the playing period and readingPeriod must be
                // non-null, or !! throws NullPointerException. An empty queue leaves both periods
                // unchanged.
                val holder = first as PlayerHolder
                val queueBuilder = second as ImmutableList.Builder<*>
                val readingPeriod = third as MediaPeriodKey?
                val collector = holder.analytics
                val queue = queueBuilder.build()
                val tracker = collector.queueTracker
                val player = collector.player
                tracker.queue = ImmutableList.copyOf(queue)
                if (!queue.isEmpty()) {
                    tracker.playingPeriod = queue.get(0) as MediaPeriodKey?
                    tracker.readingPeriod = readingPeriod!!
                }
                // The current period is computed only when none is set yet, from the player, the
                // new queue, the playing period and the tracker's period.
                if (tracker.currentPeriod == null) {
                    tracker.currentPeriod = MediaPeriodQueueTracker.findCurrentPeriod(
                        player,
                        tracker.queue as ImmutableList<*>?,
                        tracker.playingPeriod as MediaPeriodKey?,
                        tracker.period as PeriodInfo?,
                    )
                }
                // Timelines are refreshed from the player's current timeline on every run, which
                // requires player to be a PlayerImpl.
                tracker.updateTimelines((player as PlayerImpl).getTimeline())
            }
            28 -> {
                // Branch 28 flushes and releases the audio track. The finally block runs even if
                // either call throws, so the listener post and the count bookkeeping always
                // happen.
                val audioTrack = first as AudioTrack
                val handler = second as Handler
                val listener = third as AudioTrackListener?
                try {
                    audioTrack.flush()
                    audioTrack.release()
                } finally {
                    // The listener task is posted only while the handler's looper thread is still
                    // alive.
                    if (handler.looper.thread.isAlive) {
                        handler.post(ListenerTask(listener, 16))
                    }
                    synchronized(AudioOutput.releaseLock) {
                        // The count is decremented under releaseLock. When it reaches zero, the
                        // shared release executor is shut down and cleared; for example, with two
                        // pending releases, whichever finishes second performs the shutdown.
                        if (--AudioOutput.pendingReleaseCount == 0) {
                            val releaseExecutor: ExecutorService = AudioOutput.releaseExecutor
                            releaseExecutor.shutdown()
                            AudioOutput.releaseExecutor = null
                        }
                    }
                }
            }
            else -> FlutterFirebaseAuthUser.getIdToken(
                first as GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp?,
                second as GeneratedAndroidFirebaseAuth.Result<*>?,
                third as Boolean?,
            )
        }
    }
}
