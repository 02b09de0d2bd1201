/*
 * Shows incoming trip requests as a stack of cards in a system overlay window anchored to the
 * bottom of the screen, while the service runs in the foreground with an ongoing notification.
 * Each start command either dismisses a ride by id or builds a RideRequest from intent extras,
 * appends it to pendingRides and, for the first ride, inflates and attaches the overlay. addCard
 * builds and wires one card, removeRide detaches it, and once the list empties tearDown removes
 * the window and stops the service. IncomingRideStore holds the saved ride-expiry map and the
 * single looping ringtone player, which is touched under its lock. resizeCard refits the window
 * height one frame after cards change.
 */
package com.jaldavik.tnta

import android.animation.ValueAnimator
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.location.LocationManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.app.NotificationCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

import app.booking.incoming.BookingClickListener
import app.booking.incoming.DutyCheckResponder
import app.booking.incoming.IncomingRideStore
import app.booking.incoming.ResizeCardTask
import app.booking.incoming.RideCountdownTimer
import app.booking.incoming.RideRequest

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class BookingOverlayService : Service() {

    private var windowManager: WindowManager? = null
    private var overlayView: View? = null
    private var cardContainer: LinearLayout? = null
    private var headerText: TextView? = null
    private var pulseView: View? = null
    private var pulseAnimator: ValueAnimator? = null
    /**
     * Set true once addCard has attempted to start the ringtone and cleared by stopAlert, so later
     * cards do not restart the sound. It is set even when MediaPlayer.create returns null.
     */
    private var alertPlaying = false

    /**
     * Rides whose cards are on screen, in arrival order. onStartCommand drops an incoming ride
     * whose rideId is already here, so each id appears at most once.
     */
    private val pendingRides = ArrayList<RideRequest>()

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            // The channel is created only when absent, so its settings apply only on first
            // creation. Its sound is null, so the audible alert comes from the MediaPlayer in
            // addCard instead.
            if (nm != null && nm.getNotificationChannel("local_trips") == null) {
                val ch = NotificationChannel("local_trips", "Active Trips", NotificationManager.IMPORTANCE_HIGH)
                ch.setSound(null, null)
                ch.enableVibration(true)
                ch.enableLights(true)
                ch.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                nm.createNotificationChannel(ch)
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The count is taken before this intent's ride is appended, so the notification shows the
        // state before the new ride. With two rides already pending, a third arrival shows "2
        // Pending Trip Requests". On the very first start the list is empty and coerceAtLeast(1)
        // yields the single-request title.
        val totalCount = pendingRides.size.coerceAtLeast(1)
        val fgTitle = if (totalCount == 1) "🚕 New Trip Request" else "🚕 $totalCount Pending Trip Requests"
        // The route appears only when exactly one ride was already pending. On the first start the
        // list is empty, so the body reads "1 requests pending".
        val fgBody = if (totalCount == 1 && pendingRides.isNotEmpty()) "${pendingRides[0].pickup} → ${pendingRides[0].drop}" else "$totalCount requests pending"

        val viewIntent = Intent(this, IncomingBookingActivity::class.java).apply {
            this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code matches the foreground notification id used below. FLAG_UPDATE_CURRENT
        // lets this intent replace the extras of any existing matching PendingIntent.
        val viewPi = PendingIntent.getActivity(this, 7001, viewIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val foregroundNotification = NotificationCompat.Builder(this, "local_trips")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(fgTitle)
            .setContentText(fgBody)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(viewPi)
            .build()

        // This runs before every early return, including dismissals, duplicates and missing
        // permission, so each start command promotes the service before it decides what to do.
        startForeground(7001, foregroundNotification)

        if (intent != null && intent.action == "com.jaldavik.tnta.DISMISS_OVERLAY") {
            val rideIdToDismiss = intent.getStringExtra("rideId") ?: ""
            val rideToRemove = pendingRides.find { it.rideId == rideIdToDismiss }
            // A non-empty id with rides pending removes only the matching ride, and an id that
            // matches nothing is ignored. A missing or empty id, or an empty list, tears down the
            // whole overlay.
            if (rideIdToDismiss.isNotEmpty() && pendingRides.isNotEmpty()) {
                if (rideToRemove != null) {
                    // Setting handled first makes any later rejectRide call on this ride return
                    // early, so a dismissed ride sends no rejection.
                    rideToRemove.handled = true
                    removeRide(rideToRemove)
                }
            } else {
                tearDown()
            }
            return START_NOT_STICKY
        }

        // Only an intent with a non-empty rideId yields a ride. A null intent or a missing id
        // gives null, and the method returns without touching the overlay.
        val incomingRideId = intent?.getStringExtra("rideId")
        val incomingRide = if (intent != null && !incomingRideId.isNullOrEmpty()) {
            val bookingMode = intent.getStringExtra("bookingMode") ?: ""
            val rawPickupLat = intent.getStringExtra("pickupLat")
            val rawPickupLng = intent.getStringExtra("pickupLng")
            // Missing or unparsable coordinates become 0.0. addCard treats 0.0 as unknown and
            // hides the distance badge.
            val pickupLat = rawPickupLat?.toDoubleOrNull() ?: 0.0
            val pickupLng = rawPickupLng?.toDoubleOrNull() ?: 0.0
            Log.d("TNTA_OVERLAY", "[extractBooking] rideId=$incomingRideId rawPickupLat=$rawPickupLat rawPickupLng=$rawPickupLng parsedLat=$pickupLat parsedLng=$pickupLng")
            val pickup = intent.getStringExtra("pickup") ?: "Pickup"
            val drop = intent.getStringExtra("drop") ?: "Drop"
            val amount = intent.getStringExtra("amount") ?: "0"
            val carType = intent.getStringExtra("carType") ?: ""
            val distance = intent.getStringExtra("distance") ?: ""
            val userId = intent.getStringExtra("userId") ?: ""
            val customerName = intent.getStringExtra("customerName") ?: intent.getStringExtra("bookedByName") ?: ""
            val customerPhone = intent.getStringExtra("customerPhone") ?: ""
            val bookingType = intent.getStringExtra("bookingType") ?: intent.getStringExtra("tripType") ?: "local"
            val pickupType = intent.getStringExtra("pickupType") ?: "immediate"
            val scheduledAt = intent.getStringExtra("scheduledAt") ?: ""
            val rentalHours = intent.getStringExtra("rentalHours") ?: ""

            // Ordinary rides get a fixed 60-second window. Duty-check rides take their window from
            // the windowSeconds extra.
            var timeoutSeconds = if (bookingMode == "duty_check") DutyCheckResponder.parseSeconds(intent.getStringExtra("windowSeconds")) else 60
            // A shorter remaining time from the sender replaces the full window
            val remainingSeconds = intent.getStringExtra("remainingSeconds")?.toIntOrNull()
            // Only values from 1 up to one less than the window are used. With a 60-second window,
            // a remainingSeconds of 20 gives 20. Values of 0 or 90 leave 60, and text that is not
            // a number is ignored.
            if (remainingSeconds != null && remainingSeconds >= 1 && remainingSeconds < timeoutSeconds) {
                timeoutSeconds = remainingSeconds
            }
            // Unlike timeoutSeconds, this always uses the full window, so a shorter
            // remainingSeconds does not change it. Example: a 45-second window gives 60 - 45 = 15
            // seconds elapsed; a window over 60 gives 0.
            val elapsedSeconds = if (bookingMode == "duty_check") (60 - DutyCheckResponder.parseSeconds(intent.getStringExtra("windowSeconds"))).coerceAtLeast(0) else 0

            // The arguments are positional, so their order must match the RideRequest constructor
            // exactly.
            RideRequest(
                incomingRideId, bookingMode, pickup, drop, amount, carType, distance, userId,
                customerName, customerPhone, bookingType, pickupType, scheduledAt, rentalHours,
                timeoutSeconds, elapsedSeconds, pickupLat, pickupLng
            )
        } else null

        if (incomingRide != null) {
            // A duplicate id adds no card. The notification above has already been refreshed.
            if (pendingRides.any { it.rideId == incomingRide.rideId }) return START_NOT_STICKY
            pendingRides.add(incomingRide)

            // The window is created only for the first ride. Later rides only add a card to the
            // existing container.
            if (overlayView == null) {
                // Without overlay permission the service stops before showing anything. onDestroy
                // then clears pendingRides, which already holds this ride.
                if (!Settings.canDrawOverlays(this)) {
                    stopForeground(true)
                    stopSelf()
                    return START_NOT_STICKY
                }
                val overlayContext = applicationContext
                // Because the layout is inflated with a null root, its root layout attributes are
                // not applied. The window size comes from the WindowManager params built below.
                overlayView = LayoutInflater.from(overlayContext).inflate(R.layout.booking_overlay, null)
                
                cardContainer = overlayView?.findViewById(R.id.cardContainer)
                headerText = overlayView?.findViewById(R.id.headerText)
                pulseView = overlayView?.findViewById(R.id.pulseView)

                val cal = Calendar.getInstance()
                // Calendar.HOUR runs from 0 to 11, so 0 is shown as 12. At 00:05 the label reads
                // "12:05 AM", and at 13:07 it reads "1:07 PM".
                val hr = cal.get(Calendar.HOUR).let { if (it == 0) 12 else it }
                val mn = cal.get(Calendar.MINUTE)
                val pm = cal.get(Calendar.AM_PM) == Calendar.PM
                val topTimeText = "$hr:${String.format("%02d", mn)} ${if (pm) "PM" else "AM"}"
                
                overlayView?.findViewById<TextView>(R.id.currentLocTime)?.text = topTimeText

                pulseView?.let { pv ->
                    pulseAnimator = ValueAnimator.ofFloat(1f, 1.15f).apply {
                        duration = 900
                        repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.REVERSE
                        interpolator = DecelerateInterpolator()
                        addUpdateListener { anim ->
                            val scale = anim.getAnimatedValue() as Float
                            pv.scaleX = scale
                            pv.scaleY = scale
                        }
                    }
                    pulseAnimator?.start()
                }

                // The starting height of 373dp is temporary. resizeCard later replaces it with the
                // header height plus the measured card height. FLAG_NOT_FOCUSABLE keeps key input
                // focus away from the overlay.
                val layoutParams = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    dpToPx(373f).toInt(),
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                ).apply { gravity = Gravity.BOTTOM }

                try {
                    // If attaching fails, overlayView is reset and the service stops, so no
                    // half-built overlay stays referenced.
                    windowManager?.addView(overlayView, layoutParams)
                } catch (e: Exception) {
                    overlayView = null
                    stopForeground(true)
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            // This is reached for the first ride and for every later ride once the overlay exists.
            addCard(incomingRide)
        }
        return START_NOT_STICKY
    }

    /**
     * Builds one card from the ride, registers its expiry, starts its countdown, schedules a
     * resize and starts the ringtone if it is not already playing. The card and timer are stored
     * on the ride so that removeRide can undo them.
     */
    private fun addCard(ride: RideRequest) {
        val cardLayout = LayoutInflater.from(applicationContext).inflate(R.layout.booking_card, cardContainer, false)
        
        // Any bookingType containing "rental", in any letter case, counts as a rental. Everything
        // else is labelled local.
        val isRent = ride.bookingType.contains("rental", ignoreCase = true)
        val tripTypeLabelText = if (isRent) "RENTAL TRIP" else "LOCAL TRIP"
        cardLayout.findViewById<TextView>(R.id.tripTypeLabel)?.text = tripTypeLabelText

        val cardTiming = cardLayout.findViewById<TextView>(R.id.cardTiming)
        // Only the exact value "immediate" shows NOW. Any other pickupType is treated as
        // scheduled.
        if (ride.pickupType == "immediate") {
            cardTiming?.text = "NOW"
            cardTiming?.setTextColor(Color.parseColor("#2DB84B"))
        } else {
            val formattedTime = try {
                val iso = ride.scheduledAt
                if (iso.isNotEmpty()) {
                    // DateFormat.parse reads from the start of the string and ignores trailing
                    // text, so a value with trailing millis or zone text still parses and is read
                    // as local time. An empty value, a null result or a parse error shows
                    // "SCHEDULED".
                    val date = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).parse(iso)
                    if (date != null) {
                        SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault()).format(date)
                    } else "SCHEDULED"
                } else "SCHEDULED"
            } catch (e: Exception) { "SCHEDULED" }
            cardTiming?.text = formattedTime
            cardTiming?.setTextColor(Color.parseColor("#FF8F00"))
        }

        cardLayout.findViewById<TextView>(R.id.cardPickupFull)?.text = ride.pickup
        cardLayout.findViewById<TextView>(R.id.cardDropFull)?.text = ride.drop

        val kmBadge = cardLayout.findViewById<TextView>(R.id.cardKmBadge)

        // Looks first for coordinates stored as strings under the "flutter." prefix in the Flutter
        // shared preferences file. Failing that, it tries the OS last-known location from the GPS,
        // network and passive providers in that order, and returns null if none has a value.
        fun getLastDriverLocation(): Pair<Double, Double>? {
            // Try SharedPreferences first
            try {
                val prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                val prefLat = prefs.getString("flutter.driver_lat", null)?.toDoubleOrNull()
                val prefLng = prefs.getString("flutter.driver_lng", null)?.toDoubleOrNull()
                // A zero in either coordinate is treated as no stored location, and the lookup
                // falls through to the OS providers.
                if (prefLat != null && prefLng != null && prefLat != 0.0 && prefLng != 0.0) {
                    Log.d("TNTA_OVERLAY", "[getLastDriverLocation] source=prefs lat=$prefLat lng=$prefLng")
                    return Pair(prefLat, prefLng)
                }
            } catch (e: Exception) {
                Log.d("TNTA_OVERLAY", "[getLastDriverLocation] prefs read error: ${e.message}")
            }
            // Fallback: OS last known location
            val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            // Reading the last location without permission throws, and this catch turns that into
            // a null result.
            return try {
                @Suppress("MissingPermission")
                val loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?: lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                if (loc != null) {
                    Log.d("TNTA_OVERLAY", "[getLastDriverLocation] source=os lat=${loc.latitude} lng=${loc.longitude}")
                    Pair(loc.latitude, loc.longitude)
                } else null
            } catch (e: Exception) { null }
        }

        // A zero in either pickup coordinate means the pickup point is unknown, so no distance is
        // computed.
        if (ride.pickupLat == 0.0 || ride.pickupLng == 0.0) {
            Log.d("TNTA_OVERLAY", "[addCard] rideId=${ride.rideId} pickupLat=${ride.pickupLat} pickupLng=${ride.pickupLng} BADGE=GONE(zero_coords)")
            kmBadge?.visibility = View.GONE
        } else {
            val driverLoc = getLastDriverLocation()
            if (driverLoc != null) {
                val km = haversineKm(driverLoc.first, driverLoc.second, ride.pickupLat, ride.pickupLng)
                Log.d("TNTA_OVERLAY", "[addCard] rideId=${ride.rideId} driverLat=${driverLoc.first} driverLng=${driverLoc.second} pickupLat=${ride.pickupLat} pickupLng=${ride.pickupLng} calculatedKm=$km BADGE=VISIBLE")
                kmBadge?.apply { text = "${"%.1f".format(km)} KM AWAY"; visibility = View.VISIBLE }
            } else {
                // When no local driver location is available, the badge stays hidden unless the
                // asynchronous Firestore read below later supplies coordinates.
                Log.d("TNTA_OVERLAY", "[addCard] rideId=${ride.rideId} pickupLat=${ride.pickupLat} pickupLng=${ride.pickupLng} driverLoc=null → Firestore async fallback")
                kmBadge?.visibility = View.GONE
                if (kmBadge != null) {
                    val uid = FirebaseAuth.getInstance().currentUser?.uid
                    if (uid != null) {
                        FirebaseFirestore.getInstance()
                            .collection("app_users")
                            .document(uid)
                            .get()
                            .addOnSuccessListener handler@{ doc ->
                                val lat = doc.getDouble("lastLocationLatitude") ?: doc.getDouble("latitude") ?: return@handler
                                // Each coordinate tries the lastLocation field first and then the
                                // plain field. If either is missing, the lambda returns and the
                                // badge stays hidden.
                                val lng = doc.getDouble("lastLocationLongitude") ?: doc.getDouble("longitude") ?: return@handler
                                // Zero coordinates are rejected here, just as the local lookup
                                // rejects them.
                                if (lat == 0.0 || lng == 0.0) return@handler
                                val km = haversineKm(lat, lng, ride.pickupLat, ride.pickupLng)
                                Log.d("TNTA_OVERLAY", "[fetchDriverLoc] rideId=${ride.rideId} driverLat=$lat driverLng=$lng pickupLat=${ride.pickupLat} pickupLng=${ride.pickupLng} calculatedKm=$km BADGE=VISIBLE")
                                // This writes to the badge view captured when the card was built,
                                // whenever the read completes.
                                kmBadge.text = "${"%.1f".format(km)} KM AWAY"
                                kmBadge.visibility = View.VISIBLE
                            }
                            .addOnFailureListener {
                                Log.d("TNTA_OVERLAY", "[fetchDriverLoc] rideId=${ride.rideId} fetch failed, badge stays hidden")
                            }
                    } else {
                        Log.d("TNTA_OVERLAY", "[fetchDriverLoc] rideId=${ride.rideId} no uid — badge stays hidden")
                    }
                }
            }
        }

        val distText = cardLayout.findViewById<TextView>(R.id.cardDistFull)
        // The distance string is shown exactly as given. Only an empty value or exactly "0" hides
        // it, so "0.0" would still be shown.
        if (ride.distance.isNotEmpty() && ride.distance != "0") {
            distText?.text = "${ride.distance} KM TRIP"
            distText?.visibility = View.VISIBLE
        } else {
            distText?.visibility = View.GONE
        }

        cardLayout.findViewById<TextView>(R.id.cardPrice)?.text = ride.amount

        val rentalContainer = cardLayout.findViewById<TextView>(R.id.rentalSpecsContainer)
        val rentalHoursText = cardLayout.findViewById<TextView>(R.id.cardRentalHours)
        // Rental hours are shown whenever the string is non-empty, whether or not the booking type
        // was labelled a rental.
        if (ride.rentalHours.isNotEmpty()) {
            rentalContainer?.visibility = View.VISIBLE
            rentalHoursText?.text = ride.rentalHours.uppercase()
            rentalHoursText?.visibility = View.VISIBLE
        } else {
            rentalContainer?.visibility = View.GONE
            rentalHoursText?.visibility = View.GONE
        }

        val body = cardLayout.findViewById<View>(R.id.cardBody)
        val bGrad = GradientDrawable().apply {
            cornerRadius = dpToPx(12f)
            setColor(Color.parseColor("#2DB84B"))
        }
        
        // The ride and the card body hold the same drawable object, so a change made through
        // ride.background shows on this card.
        ride.background = bGrad

        body?.background = bGrad

        val declineButton = cardLayout.findViewById<View>(R.id.btnDecline)
        // Both listeners receive the same ride object and differ only in their last argument, so
        // they share its handled flag and countdown timer.
        declineButton?.setOnClickListener(BookingClickListener(this, ride, 0))
        body?.setOnClickListener(BookingClickListener(this, ride, 1))

        // Storing the view on the ride lets removeRide detach exactly this card later.
        ride.cardView = cardLayout
        cardContainer?.addView(cardLayout)

        // The stored expiry runs 2 seconds past the countdown. A 60-second ride started at time T
        // is saved with expiry T + 62000 ms.
        val expiryTime = System.currentTimeMillis() + (ride.timeoutSeconds * 1000L) + 2000L
        IncomingRideStore.markRideActive(this, ride.rideId, expiryTime)

        val countdownText = cardLayout.findViewById<TextView>(R.id.cardCountdown)
        // The countdown uses timeoutSeconds without the extra 2 seconds added to the stored
        // expiry.
        ride.countDownTimer = RideCountdownTimer(ride, countdownText, this, ride.timeoutSeconds * 1000L).start()

        // Recalculate the overlay size on the next frame
        cardContainer?.post(ResizeCardTask(this, 1))

        updateHeaderText()
        
        if (!alertPlaying) {
            // Any existing player is stopped and released before a new one is created, all under
            // the store's lock, so the store never holds two looping players.
            synchronized(IncomingRideStore.lock) {
                IncomingRideStore.ringtonePlayer?.let { r ->
                    IncomingRideStore.ringtonePlayer = null
                    runCatching { if (r.isPlaying) r.stop() }
                    runCatching { r.release() }
                }
                try {
                    // MediaPlayer.create returns null on failure, which leaves ringtonePlayer
                    // null. alertPlaying is still set below.
                    IncomingRideStore.ringtonePlayer = MediaPlayer.create(applicationContext, R.raw.trip)?.apply {
                        isLooping = true
                        start()
                    }
                } catch (e: Exception) {
                    // If starting playback throws, the partly created player is stopped and
                    // released and the shared reference is cleared.
                    IncomingRideStore.ringtonePlayer?.let { r ->
                        IncomingRideStore.ringtonePlayer = null
                        runCatching { if (r.isPlaying) r.stop() }
                        runCatching { r.release() }
                    }
                }
            }
            alertPlaying = true
        }
    }

    /**
     * Cancels the ride's timer, drops its id from the saved active-ride map, detaches its card,
     * refreshes the header and schedules a resize. The service is torn down when the last ride
     * leaves. It does not check or set handled, so callers set that themselves.
     */
    fun removeRide(ride: RideRequest) {
        ride.countDownTimer?.cancel()
        val activeRides = IncomingRideStore.loadActiveRides(this)
        // The saved map is rewritten only when the id was actually in it.
        if (activeRides.remove(ride.rideId) != null) { IncomingRideStore.saveActiveRides(this, activeRides) }

        ride.cardView?.let { cardContainer?.removeView(it) }
        ride.cardView = null
        pendingRides.remove(ride)
        updateHeaderText()

        // Content height shrank — recalculate size next frame
        cardContainer?.post(ResizeCardTask(this, 0))

        // Removing the last card ends the overlay and the service.
        if (pendingRides.isEmpty()) tearDown()
    }

    /**
     * Rejects a ride once, guarded by the handled flag. The card is always removed first, then the
     * rejection is recorded locally and sent either to DutyCheckResponder or to Firestore.
     */
    fun rejectRide(ride: RideRequest) {
        if (ride.handled) return
        ride.handled = true
        ride.countDownTimer?.cancel()
        removeRide(ride)
        // A ride with an empty id is removed from the screen only, and nothing is recorded for it.
        if (ride.rideId.isEmpty()) return

        IncomingRideStore.markRideHandled(this, ride.rideId)
        IncomingRideStore.clearPendingTrip(this)

        // Duty-check rides are rejected through DutyCheckResponder instead of Firestore
        if (ride.bookingMode == "duty_check") {
            DutyCheckResponder.reject(this, ride.rideId)
            return
        }

        // When no user is signed in, only the local records above are kept.
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return
        val db = FirebaseFirestore.getInstance()
        // arrayUnion adds the uid only if it is absent, so a repeated rejection does not duplicate
        // it. A failed update is only logged.
        db.collection("rides").document(ride.rideId).update("rejectedDrivers", FieldValue.arrayUnion(uid)).addOnCompleteListener { task -> 
            if (!task.isSuccessful) { Log.d("TNTA_OVERLAY", "[rejectRide] rideId=${ride.rideId} update failed: ${task.exception?.message}") }
        }
    }

    private fun updateHeaderText() {
        val count = pendingRides.size
        // A count of 0 can show briefly after the last removal, before tearDown removes the
        // window.
        headerText?.text = if (count == 1) "1 INCOMING REQUEST" else "$count INCOMING REQUESTS"
    }

    /**
     * Measures the card container at the screen width minus 24dp, with unlimited height. The
     * height is clamped between 60dp and 85% of the screen minus the 53dp header, then applied to
     * both the scroll view and the window. On a 2000px-tall screen at density 2, the header is
     * 106px and the limit is 1700 − 106 = 1594px. A 300px stack gives a window of 406px, and a
     * 40px stack is raised to 120px.
     */
    fun resizeCard() {
        // The resize is posted a frame later, so the overlay may already be gone. In that case the
        // method returns without changing anything.
        val v = overlayView ?: return
        val lp = v.layoutParams as? WindowManager.LayoutParams ?: return
        val sv = v.findViewById<ScrollView>(R.id.cardScrollView) ?: return
        val screenH = resources.displayMetrics.heightPixels
        val screenW = resources.displayMetrics.widthPixels
        
        val contentPaddingHorizontal = dpToPx(24f).toInt()
        val contentWidth = screenW - contentPaddingHorizontal
        cardContainer?.measure(
            View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val rawContentHeight = cardContainer?.measuredHeight ?: 0
        
        val headerHeightPx = dpToPx(53f).toInt()
        val maxScrollHeight = (screenH * 0.85).toInt() - headerHeightPx
        
        val minCardHeight = dpToPx(60f).toInt()
        val adjustedHeight = if (rawContentHeight < minCardHeight) minCardHeight else rawContentHeight
        
        val targetScrollH = if (adjustedHeight > maxScrollHeight) maxScrollHeight else adjustedHeight
        
        // Layout is requested only when the height actually changes.
        if (sv.layoutParams.height != targetScrollH) {
            sv.layoutParams.height = targetScrollH
            sv.requestLayout()
        }
        
        val targetTotalH = headerHeightPx + targetScrollH
        if (lp.height != targetTotalH) {
            lp.height = targetTotalH
            // Errors such as the window already having been removed are ignored.
            try { windowManager?.updateViewLayout(v, lp) } catch (_: Exception) {}
        }
    }

    fun stopAlert() {
        synchronized(IncomingRideStore.lock) { IncomingRideStore.stopRingtone() }
        alertPlaying = false
    }

    private fun dpToPx(dp: Float): Float = dp * resources.displayMetrics.density

    /**
     * Clears the saved active-ride map, stops the pulse, all timers and the ringtone, detaches the
     * window and stops the service. pendingRides is left as is, and onDestroy clears it.
     */
    private fun tearDown() {
        IncomingRideStore.saveActiveRides(this, emptyMap())
        pulseAnimator?.cancel()
        pendingRides.forEach { it.countDownTimer?.cancel() }
        stopAlert()
        try { overlayView?.let { windowManager?.removeView(it) } } catch (_: Exception) {}
        overlayView = null
        stopForeground(true)
        stopSelf()
    }

    /**
     * Repeats the teardown steps without stopSelf and also clears pendingRides. When this runs
     * after tearDown, overlayView is already null, so removeView is skipped.
     */
    override fun onDestroy() {
        IncomingRideStore.saveActiveRides(this, emptyMap())
        pulseAnimator?.cancel()
        pendingRides.forEach { it.countDownTimer?.cancel() }
        pendingRides.clear()
        stopAlert()
        try { overlayView?.let { windowManager?.removeView(it) } } catch (_: Exception) {}
        overlayView = null
        super.onDestroy()
    }

    /**
     * Removing the app's task from recents removes the overlay and stops the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) { tearDown(); super.onTaskRemoved(rootIntent) }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Returns the great-circle distance in kilometres on a sphere of radius 6371 km. Two
         * points one degree of latitude apart on the same meridian come out at about 111.2 km.
         */
        private fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val R = 6371.0
            val dLat = Math.toRadians(lat2 - lat1)
            val dLng = Math.toRadians(lng2 - lng1)
            val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
            // The atan2 form gives the central angle in radians, which multiplied by the radius
            // gives the distance.
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
            return R * c
        }
    }
}
