/*
 * Drives MainActivity's two platform channels through the Dart helper. INCOMING carries the accept
 * handshake, the full-screen-intent query and overlay start, and UPDATE carries APK inspection,
 * install permission and install. An accept intent is sent to Dart at once when Dart has reported
 * ready with flutterReadyForIncomingBooking. Otherwise it is held in pendingExtras until that
 * handshake, and a failed send keeps it there for the next one.
 */
package com.jaldavik.tnta

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = Host.reset()

    /**
     * The seats extra is an Int, and the maps the tests expect Dart to receive hold only rideId
     * and pickup, so only the string extras are forwarded.
     */
    private fun acceptIntent(rideId: String) = Intent(Host.app, MainActivity::class.java)
        .setAction("INCOMING_BOOKING_ACCEPT_REQUESTED")
        .putExtra("rideId", rideId)
        .putExtra("pickup", "MG Road")
        .putExtra("seats", 4)

    @Test
    fun coldStartAcceptWaitsForTheEngineAndIsClearedByDartSuccess() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, acceptIntent("r1")).setup()
        val dart = Dart(controller.get())
        // The accept intent comes with the launch, before any handshake, so nothing may be sent to
        // Dart yet.
        assertTrue(dart.calls("incomingBookingAcceptRequested").isEmpty())

        // The handshake answers true and sends the held extras once, leaving pendingExtras null.
        assertEquals(true, dart.call(INCOMING, "flutterReadyForIncomingBooking").value)
        assertEquals(listOf(mapOf("rideId" to "r1", "pickup" to "MG Road")), dart.calls("incomingBookingAcceptRequested"))
        assertNull(controller.get().pendingExtras)

        // A second handshake has nothing left to send.
        dart.call(INCOMING, "flutterReadyForIncomingBooking")
        assertEquals(1, dart.calls("incomingBookingAcceptRequested").size)
    }

    @Test
    fun acceptWhileReadyGoesAtOnceAndAFailedReplyKeepsItForTheNextHandshake() {
        val (controller, dart) = launchMain()
        dart.call(INCOMING, "flutterReadyForIncomingBooking")
        // Once Dart is ready, a new accept intent goes straight through without another handshake.
        controller.newIntent(acceptIntent("r2"))
        assertEquals(listOf(mapOf("rideId" to "r2", "pickup" to "MG Road")), dart.calls("incomingBookingAcceptRequested"))
        assertNull(controller.get().pendingExtras)

        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        // Dart's handler now answers every call with error BUSY, so the send fails and the extras
        // must stay in pendingExtras.
        messenger.setDartHandler(INCOMING) { _, result -> result.error("BUSY", null, null) }
        controller.newIntent(acceptIntent("r3"))
        assertEquals(mapOf("rideId" to "r3", "pickup" to "MG Road"), controller.get().pendingExtras)
        // A new helper is made for the retry, and its recorded calls must hold exactly one send of
        // r3, after which nothing is pending.
        val retried = Dart(controller.get())
        retried.call(INCOMING, "flutterReadyForIncomingBooking")
        assertEquals(listOf(mapOf("rideId" to "r3", "pickup" to "MG Road")), retried.calls("incomingBookingAcceptRequested"))
        assertNull(controller.get().pendingExtras)
    }

    @Test
    fun canUseFullScreenIntentAsksTheNotificationManager() {
        val (_, dart) = launchMain()
        val nm = Host.app.getSystemService(NotificationManager::class.java)
        // The expected value is the notification manager's own answer, so the test holds whatever
        // that gives on the API level under test.
        assertEquals(nm.canUseFullScreenIntent(), dart.call(INCOMING, "canUseFullScreenIntent").value)
    }

    @Test
    fun showNativeIncomingStartsTheOverlayWithStringExtrasOnlyWithPermission() {
        val (_, dart) = launchMain()
        // The ride mixes a string, a Double and a null. The overlay must get pickupLat as the
        // string "12.5" and no note extra at all.
        val ride = mapOf("rideId" to "r3", "pickupLat" to 12.5, "note" to null)
        // Without overlay permission the call answers false and starts no service.
        assertEquals(false, dart.call(INCOMING, "showNativeIncoming", ride).value)
        assertNull(Host.nextService())

        ShadowSettings.setCanDrawOverlays(true)
        // With permission, an argument that is not a map, here a bare ride id, still answers
        // false.
        assertEquals(false, dart.call(INCOMING, "showNativeIncoming", "r3").value)
        assertEquals(true, dart.call(INCOMING, "showNativeIncoming", ride).value)
        val started = Host.nextService()!!
        assertEquals(BookingOverlayService::class.java.name, started.component!!.className)
        assertEquals("12.5", started.getStringExtra("pickupLat"))
        assertEquals("r3", started.getStringExtra("rideId"))
        assertFalse(started.hasExtra("note"))
    }

    @Test
    fun inspectApkReadsAnArchiveAndGivesNullOtherwise() {
        val (_, dart) = launchMain()
        // The archive at target/res.apk must report this app's package, version name 1.0.0 and a
        // Long version code. A missing path argument, or a file that is not an archive, must give
        // null, not an error.
        assertEquals(
            mapOf("packageName" to "com.jaldavik.tnta", "versionName" to "1.0.0", "versionCode" to 1L),
            dart.call(UPDATE, "inspectApk", mapOf("path" to File("target/res.apk").absolutePath)).value,
        )
        assertNull(dart.call(UPDATE, "inspectApk", emptyMap<String, String>()).value)
        val junk = File.createTempFile("junk", ".apk").apply { writeText("not an apk") }
        assertNull(dart.call(UPDATE, "inspectApk", mapOf("path" to junk.path)).value)
    }

    @Test
    fun installPermissionIsReportedAndItsSettingsOpenForThisApp() {
        val (_, dart) = launchMain()
        shadowOf(Host.app.packageManager).setCanRequestPackageInstalls(true)
        // Each call must follow the package manager's current setting, so flipping it between
        // calls flips the answer.
        assertEquals(true, dart.call(UPDATE, "canInstallPackages").value)
        shadowOf(Host.app.packageManager).setCanRequestPackageInstalls(false)
        assertEquals(false, dart.call(UPDATE, "canInstallPackages").value)

        assertEquals(true, dart.call(UPDATE, "openInstallPermissionSettings").value)
        val opened = Host.nextActivity()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, opened.action)
        // The settings screen is aimed at this app through a package: URI.
        assertEquals("package:com.jaldavik.tnta", opened.dataString)
    }

    @Test
    fun installApkOpensTheInstallerOnAReadableContentUri() {
        val (_, dart) = launchMain()
        // A path with no file behind it is reported as error code NO_FILE rather than as false.
        assertEquals("NO_FILE", dart.call(UPDATE, "installApk", mapOf("path" to "/no/such.apk")).errorCode)

        val apk = File.createTempFile("update", ".apk").apply { writeText("apk bytes") }
        assertEquals(true, dart.call(UPDATE, "installApk", mapOf("path" to apk.path)).value)
        val install = Host.nextActivity()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer gets a content URI under the app's own file provider authority, the
        // archive MIME type and a read grant. Opening that URI through the content resolver must
        // give back the written bytes.
        assertEquals("com.jaldavik.tnta.appupdate.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val served = Host.app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes() }
        assertEquals("apk bytes", String(served))
    }

    @Test
    fun installedVersionComesFromThePackage() {
        val (_, dart) = launchMain()
        // Expects the same values that inspectApk reads from target/res.apk, so the packaged
        // archive and the installed package must agree.
        assertEquals(
            mapOf("packageName" to "com.jaldavik.tnta", "versionName" to "1.0.0", "versionCode" to 1L),
            dart.call(UPDATE, "getInstalledVersion").value,
        )
    }
}
