/*
 * Runs a foreground service that follows the device's location through the platform
 * LocationManager and publishes each fix. A fix goes either to the process-wide locationSink
 * callback or, when none is set, to the signed-in user's Firestore document. onStartCommand
 * handles the stop action, goes foreground and checks permission. On its first successful start it
 * registers for updates, takes a partial wake lock, seeds the last fix and starts the 45-second
 * timeoutTask loop, which republishes the last fix as stationary after silence. Live fixes and the
 * watchdog both pass through publishLocation. stopTracking undoes registration, watchdog and wake
 * lock, and the companion fields share tracking state and sinks with other code in the process.
 */
package com.jaldavik.tnta

import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import app.booking.incoming.DutyOverlay
import app.booking.incoming.DutyStateTask

@Suppress("DEPRECATION")
class TntaDutyLocationService : Service(), LocationListener {

    /**
     * Stays null if the system service is not a LocationManager, in which case the first start
     * stops the service instead of tracking.
     */
    var locationManager: LocationManager? = null
    /**
     * Name of the provider updates were registered with; set only after registration succeeds and
     * cleared by stopTracking.
     */
    var activeProvider: String? = null
    /**
     * Guards against registering twice, keeps the watchdog rescheduling itself, and decides
     * whether step 6 of onStartCommand posts to the overlay.
     */
    var updatesRequested = false
    var lastLocation: Location? = null
    /**
     * Time on the elapsedRealtime clock of the last publishLocation call (not of the last fix);
     * the watchdog compares against it.
     */
    var lastLocationTime = 0L
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Time of the last direct Firestore write; 0 means none yet, so the first write is never
     * throttled. stopTracking does not reset it.
     */
    var lastPublishTime = 0L
    /**
     * When true, each direct write also sets isOnline; only an intent carrying the markOnline
     * extra changes it.
     */
    var markOnline = true
    /**
     * Location updates are also requested on the main looper, so the watchdog and the listener
     * callbacks run on the same thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())

    // Republishes the last known fix as stationary when no update arrived in time.
    val timeoutTask: Runnable = object : Runnable {
        // The tick period and the silence threshold are both TIMEOUT_MS, so a republish can lag up
        // to about twice that: a publish 10 s after a tick is 35 s old at the next tick (skipped)
        // and 80 s old at the one after (republished).
        override fun run() {
            val location = lastLocation
            if (updatesRequested && location != null &&
                SystemClock.elapsedRealtime() - lastLocationTime >= TIMEOUT_MS
            ) {
                publishLocation(location, true)
            }
            // Rescheduling stops once stopTracking clears updatesRequested, which also removes any
            // pending tick.
            if (updatesRequested) handler.postDelayed(this, TIMEOUT_MS)
        }
    }

    /**
     * Read once from the manifest flag; non-debuggable builds log nothing.
     */
    val debugLogging: Boolean by lazy {
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as? LocationManager

        // Create the foreground notification channel if it does not exist yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mgr = getSystemService(NotificationManager::class.java)
            // The channel id must match the one buildNotification uses; an existing channel is
            // left as it is.
            if (mgr != null && mgr.getNotificationChannel("duty_location") == null) {
                val channel = NotificationChannel(
                    "duty_location", "On Duty", NotificationManager.IMPORTANCE_LOW
                )
                channel.description = "Shown while your location is shared on duty"
                channel.setShowBadge(false)
                channel.setSound(null, null)
                channel.enableVibration(false)
                mgr.createNotificationChannel(channel)
            }
        }
        DutyOverlay.init(this)
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 1. Stop request wins immediately, before anything starts.
        if (intent?.action == "com.jaldavik.tnta.DUTY_LOCATION_STOP") {
            logDebug("SERVICE_STOPPED reason=STOP_REQUESTED")
            stopTracking()
            stopSelf()
            return START_NOT_STICKY
        }

        // 2. Foreground first; every path below this point is already foreground.
        try {
            val canBgLoc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            val fgsType = if (canBgLoc) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
            ServiceCompat.startForeground(this, 7002, buildNotification(), fgsType)
        } catch (e: Throwable) {
            logDebug("SERVICE_ERROR startForeground failed: ${e.javaClass.simpleName} ${e.message}")
            stopTracking()
            stopSelf()
            return START_NOT_STICKY
        }

        // 3. markOnline is re-applied on every command that carries it.
        if (intent != null && intent.hasExtra("markOnline")) {
            markOnline = intent.getBooleanExtra("markOnline", true)
        }

        // 4. Permission. Either fine or coarse location is required.
        val hasFine = ActivityCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ActivityCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Coarse permission alone is enough to continue.
        if (!hasFine && !hasCoarse) {
            logDebug("PERMISSION_DENIED — service standing down")
            stopTracking()
            stopSelf()
            return START_NOT_STICKY
        }

        // 5. Start tracking — once. A second command while running is a
        //    no-op beyond the foreground/markOnline refresh above.
        if (updatesRequested) {
            logDebug("SERVICE_STARTED ignored — already tracking")
        } else {
            // The failure paths in this block only call stopSelf and leave updatesRequested false,
            // so step 6 posts nothing.
            val lm = locationManager
            if (lm == null) {
                logDebug("SERVICE_ERROR no LocationManager")
                stopSelf()
            } else {
                // The 4000 ms interval equals the minimum gap publishLocation keeps between moving
                // writes.
                val intervalMs = 4000L
                val minDistanceM = 10.0f
                // Picks the first enabled provider in the order fused (Android 12 and later), GPS,
                // network.
                val provider = findEnabledProvider(lm)
                if (provider == null) {
                    logDebug("SERVICE_ERROR no enabled location provider")
                    stopSelf()
                } else run {
                    try {
                        lm.requestLocationUpdates(
                            provider, intervalMs, minDistanceM, this, Looper.getMainLooper()
                        )
                    } catch (e: Throwable) {
                        logDebug("SERVICE_ERROR requestLocationUpdates failed: ${e.javaClass.simpleName}")
                        stopSelf()
                        return@run
                    }
                    activeProvider = provider
                    updatesRequested = true
                    tracking = true
                    // Reset to 0 so the first watchdog tick after 45 s always finds the gap large
                    // enough and republishes a seeded fix if no live update arrived.
                    lastLocationTime = 0L

                    // The lock is not reference counted and is acquired without a timeout, so it
                    // is held until stopTracking releases it once.
                    if (wakeLock?.isHeld != true) {
                        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
                        if (pm != null) {
                            val result = runCatching {
                                pm.newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK,
                                    "com.jaldavik.tnta:duty_location"
                                ).apply { setReferenceCounted(false); acquire() }
                            }
                            result.exceptionOrNull()?.let {
                                logDebug("SERVICE_ERROR wake lock refused: ${it.javaClass.simpleName}")
                            }
                            // If creation or acquire threw, wakeLock becomes null and tracking
                            // continues without a lock.
                            val lock = result.getOrNull()
                            wakeLock = lock
                            if (lock != null && lock.isHeld) logDebug("WAKE_LOCK acquired")
                        }
                    }

                    // Seed the last location with the provider's cached fix.
                    val cached = runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
                    // A null cached fix keeps any fix from an earlier run; the seeded fix is not
                    // published now, only by the watchdog later.
                    if (cached != null) lastLocation = cached

                    // Removing first keeps repeated starts from stacking two watchdog loops.
                    handler.removeCallbacks(timeoutTask)
                    handler.postDelayed(timeoutTask, TIMEOUT_MS)
                    logDebug(
                        "SERVICE_STARTED provider=$provider " +
                            "interval=${intervalMs}ms distance=${minDistanceM}m"
                    )
                }
            }
        }

        // 6. Tell the overlay controller that duty tracking is active, unless it failed to start.
        DutyOverlay.init(this)
        if (updatesRequested) DutyOverlay.handler.post(DutyStateTask(true))

        // The system restarts the service with the last intent, so the markOnline extra is applied
        // again.
        return START_REDELIVER_INTENT
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onLocationChanged(location: Location) {
        lastLocation = location
        publishLocation(location, false)
    }

    override fun onProviderEnabled(provider: String) {
        logDebug("LOCATION_UPDATE provider enabled: $provider")
        // Reported for any provider, including one not in findEnabledProvider's list.
        notifyAvailability(true)
    }

    override fun onProviderDisabled(provider: String) {
        logDebug("SERVICE_ERROR provider disabled: $provider")
        val lm = locationManager
        // Report unavailability only when no supported provider is left enabled.
        if (lm != null && findEnabledProvider(lm) != null) {
            return
        }
        notifyAvailability(false)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onDestroy() {
        // stopTracking only removes updates or releases the lock when they are active, so calling
        // it again after a stop request does no harm.
        stopTracking()
        super.onDestroy()
    }

    fun publishLocation(location: Location, stationary: Boolean) {
        // Stamped before the sink check and the throttle, so throttled or sink-handled publishes
        // still count as activity for the watchdog.
        lastLocationTime = SystemClock.elapsedRealtime()
        // A set sink takes precedence: the Firestore write, the throttle and markOnline are all
        // skipped.
        val sink = locationSink
        if (sink != null) {
            runCatching { sink(location, stationary) }.exceptionOrNull()?.let {
                logDebug("SERVICE_ERROR sink threw: ${it.javaClass.simpleName}")
            }
        } else {
            // A failure to read the user is treated the same as no signed-in user.
            val uid = runCatching { FirebaseAuth.getInstance().currentUser?.uid }.getOrNull()
            if (!uid.isNullOrEmpty()) {
                val now = SystemClock.elapsedRealtime()
                // With a write at 100000 ms, a moving fix at 103000 is dropped (3000 < 4000) and
                // one at 104000 is written; a stationary republish at 120000 is dropped (20000 <
                // 30000). Dropped fixes are not queued.
                val minGap = if (stationary) 30000L else 4000L
                val mode = if (stationary) "STATIONARY" else "MOVING"
                val last = lastPublishTime
                if (last != 0L && now - last < minGap) {
                    logDebug("LOCATION_UPDATE throttled source=NATIVE mode=$mode")
                } else {
                    // Set before the write starts, so a failed write still counts toward the
                    // throttle.
                    lastPublishTime = now
                    val update = HashMap<String, Any>()
                    update["latitude"] = location.latitude
                    update["longitude"] = location.longitude
                    if (markOnline) {
                        update["isOnline"] = true
                    }
                    // The timestamp is filled in by the Firestore server, not the device clock.
                    update["lastLocationUpdatedAt"] = FieldValue.serverTimestamp()
                    logDebug(
                        "status=RUNNING lat=${location.latitude} lng=${location.longitude} " +
                            "accuracy=${location.accuracy} speed=${location.speed} " +
                            "timestamp=${location.time} mode=$mode source=NATIVE"
                    )
                    // The catch handles exceptions thrown while starting the call; failures of the
                    // asynchronous update reach the failure listener.
                    try {
                        FirebaseFirestore.getInstance().collection("app_users").document(uid)
                            .update(update)
                            .addOnSuccessListener {
                                logDebug("SERVER_UPDATE serverUpdate=SUCCESS source=NATIVE")
                            }
                            .addOnFailureListener { e ->
                                logDebug("SERVER_UPDATE serverUpdate=FAILED source=NATIVE reason=${e.javaClass.simpleName}")
                            }
                    } catch (e: Throwable) {
                        logDebug("SERVICE_ERROR direct publish failed: ${e.javaClass.simpleName}")
                    }
                }
            } else {
                logDebug("SERVER_UPDATE serverUpdate=FAILED source=NATIVE reason=NO_AUTHENTICATED_USER")
            }
        }
    }

    fun notifyAvailability(available: Boolean) {
        // Does nothing without a sink; an exception from the sink is logged and swallowed.
        val sink = availabilitySink ?: return
        if (runCatching { sink(available) }.isFailure) {
            logDebug("SERVICE_ERROR availability sink threw")
        }
    }

    /**
     * Each step checks its own state, so repeated calls are harmless.
     */
    fun stopTracking() {
        handler.removeCallbacks(timeoutTask)
        if (updatesRequested) {
            // A failure to remove updates is ignored and the flag is cleared anyway.
            runCatching { locationManager?.removeUpdates(this) }
            updatesRequested = false
        }
        activeProvider = null
        tracking = false
        // Only a held lock is released.
        val released = runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        if (released.isFailure) {
            logDebug("SERVICE_ERROR wake lock release failed")
        }
        // Dropped so the next start creates a fresh lock.
        wakeLock = null
        logDebug("SERVICE_STOPPED")
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across builds;
     * FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
     */
    fun buildNotification(): Notification {
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingLaunch = PendingIntent.getActivity(
            this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, "duty_location")
            .setSmallIcon(R.drawable.ic_stat_duty)
            .setContentTitle("Ridewell \u2014 On Duty")
            .setContentText("Your location is being shared for booking requests")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(pendingLaunch)
            .build()
    }

    fun logDebug(message: String) {
        if (debugLogging) Log.d("TntaDutyLocation", message)
    }

    companion object {
        /**
         * Serves both as the watchdog period and as the silence needed before a stationary
         * republish.
         */
        private const val TIMEOUT_MS = 45000L

        /**
         * Set after updates are registered and cleared by stopTracking; volatile so reads from
         * other threads see the latest value.
         */
        @JvmField
        @Volatile
        var tracking = false

        /**
         * When non-null, receives every publish as (location, stationary) in place of the direct
         * Firestore write; exceptions it throws are caught and logged.
         */
        @JvmField
        @Volatile
        var locationSink: ((Location, Boolean) -> Unit)? = null

        /**
         * Receives true when any provider is enabled and false when no supported provider is left
         * enabled.
         */
        @JvmField
        @Volatile
        var availabilitySink: ((Boolean) -> Unit)? = null

        @JvmStatic
        fun findEnabledProvider(manager: LocationManager): String? {
            val providers = ArrayList<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                providers.add(LocationManager.FUSED_PROVIDER)
            }
            providers.add(LocationManager.GPS_PROVIDER)
            providers.add(LocationManager.NETWORK_PROVIDER)
            for (provider in providers) {
                if (runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)) {
                    return provider
                }
            }
            return null
        }
    }
}
