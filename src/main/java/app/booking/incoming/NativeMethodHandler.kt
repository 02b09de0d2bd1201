/*
 * Routes Flutter method calls to native Android work, with the group of methods fixed by kind when
 * the handler is built. Kind 0 handles the incoming-booking handshake, the full-screen-intent
 * check and the booking overlay service. Kind 1 starts and stops the duty location service,
 * reports whether it is tracking, and toggles the duty overlay. Any other kind reads version data
 * from the installed app or an APK file and launches the system installer. State is shared with
 * MainActivity through its engineReady, pendingExtras and incomingBookingChannel fields.
 */
package app.booking.incoming

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import com.jaldavik.tnta.BookingOverlayService
import com.jaldavik.tnta.MainActivity
import com.jaldavik.tnta.TntaDutyLocationService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import androidx.core.content.FileProvider
import compat.SdkFlags
import compat.ServiceStarter

/**
 * Flutter [MethodChannel.MethodCallHandler] for the app's native channels,
 * selected by [kind]:
 *
 * - kind 0: incoming-booking channel (engine-ready handshake, full-screen intent
 *   check, native booking overlay)
 * - kind 1: duty-location foreground-service controls and duty overlay
 * - any other kind: in-app update channel (query/inspect/install an APK)
 *
 * [outerActivity] is the owning [MainActivity].
 */
class NativeMethodHandler(
    val outerActivity: MainActivity,
    val kind: Int,
) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 -> when (call.method) {
                "flutterReadyForIncomingBooking" -> {
                    // The handshake is answered with true first. Any extras already held in
                    // pendingExtras are then forwarded to Flutter.
                    outerActivity.engineReady = true
                    result.success(true)
                    if (!outerActivity.engineReady) return
                    // With nothing pending or no channel, the method returns quietly because the
                    // result is already answered. IncomingBookingResult clears pendingExtras only
                    // on success, so after an error or notImplemented reply the extras are sent
                    // again at the next handshake.
                    val extras = outerActivity.pendingExtras ?: return
                    val ch = outerActivity.incomingBookingChannel ?: return
                    ch.invokeMethod("incomingBookingAcceptRequested", extras, IncomingBookingResult(outerActivity))
                }

                "canUseFullScreenIntent" -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // From API 34 the user can revoke full-screen intents, so NotificationManager
                    // is asked. Older versions always report true.
                    val nm = outerActivity.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
                    result.success(nm.canUseFullScreenIntent())
                } else {
                    result.success(true)
                }

                "showNativeIncoming" -> {
                    val m = call.arguments as? Map<*, *>
                    // Arguments that are not a map, or a missing draw-over-apps permission, give
                    // false and start no service.
                    if (m != null && android.provider.Settings.canDrawOverlays(outerActivity)) {
                        try {
                            val intent = Intent(outerActivity, BookingOverlayService::class.java).apply {
                                // Only entries with a String key and a non-null value are kept,
                                // each as a string extra. For example, an entry "fare" to 120
                                // becomes the extra "120", and an entry with a null value is
                                // dropped.
                                m.forEach { (k, v) -> if (k is String && v != null) putExtra(k, v.toString()) }
                            }
                            ServiceStarter.start(outerActivity, intent)
                            result.success(true)
                        } catch (t: Throwable) {
                            // Failures are logged and reported as false rather than as an error,
                            // so Flutter gets a boolean either way.
                            Log.w("TNTA_OVERLAY", "showNativeIncoming failed: ${t.message}")
                            result.success(false)
                        }
                    } else result.success(false)
                }

                else -> result.notImplemented()
            }

            1 -> when (call.method) {
                "start" -> try {
                    val intent = Intent(outerActivity, TntaDutyLocationService::class.java).apply {
                        action = "com.jaldavik.tnta.DUTY_LOCATION_START"
                        // markOnline defaults to true when the argument is missing or null.
                        putExtra("markOnline", call.argument<Boolean>("markOnline") ?: true)
                    }
                    // ServiceStarter is used from API 26 onward. Older versions use a plain
                    // startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        ServiceStarter.start(outerActivity, intent)
                    } else {
                        outerActivity.startService(intent)
                    }
                    result.success(true)
                } catch (t: Throwable) { result.success(false) }

                "stop" -> {
                    // Errors from stopService are swallowed, so stop reports true whether or not
                    // the service was running.
                    try { outerActivity.stopService(Intent(outerActivity, TntaDutyLocationService::class.java)) } catch (_: Throwable) {}
                    result.success(true)
                }

                "isRunning" -> result.success(TntaDutyLocationService.tracking)

                "setDutyOverlay" -> {
                    // A missing or non-Boolean argument counts as false and hides the overlay.
                    // DutyOverlay.init runs on each call before its handler receives the task.
                    val show = call.arguments as? Boolean ?: false
                    DutyOverlay.init(outerActivity)
                    DutyOverlay.handler.post(DutyStateTask(show))
                    result.success(true)
                }

                else -> result.notImplemented()
            }

            else -> try {
                // Any Exception thrown by these update methods is turned into an APP_UPDATE_ERROR
                // reply that carries its message.
                val pkg = outerActivity.packageName
                when (call.method) {
                    "getInstalledVersion" -> {
                        val pi = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                            outerActivity.packageManager.getPackageInfo(pkg, SdkFlags.packageInfoFlags())
                        } else {
                            @Suppress("DEPRECATION")
                            outerActivity.packageManager.getPackageInfo(pkg, 0)
                        }
                        // On API 28+ longVersionCode is used. Earlier versions widen the int
                        // versionCode, so Flutter always receives a Long.
                        val code = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                            pi.longVersionCode
                        } else {
                            @Suppress("DEPRECATION")
                            pi.versionCode.toLong()
                        }
                        result.success(mapOf(
                            "packageName" to pkg,
                            "versionName" to (pi.versionName ?: ""),
                            "versionCode" to code,
                        ))
                    }

                    "inspectApk" -> {
                        val path = call.argument<String>("path")
                        // A missing path leaves pi null and skips the archive lookup.
                        val pi = if (path != null) {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                outerActivity.packageManager.getPackageArchiveInfo(path, SdkFlags.packageInfoFlags())
                            } else {
                                @Suppress("DEPRECATION")
                                outerActivity.packageManager.getPackageArchiveInfo(path, 0)
                            }
                        } else null
                        // An archive that cannot be parsed also gives null. Flutter then receives
                        // success(null), not an error.
                        val map = if (pi != null) {
                            val code = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                                pi.longVersionCode
                            } else {
                                @Suppress("DEPRECATION")
                                pi.versionCode.toLong()
                            }
                            mapOf(
                                "packageName" to pi.packageName,
                                "versionName" to (pi.versionName ?: ""),
                                "versionCode" to code,
                            )
                        } else null
                        result.success(map)
                    }

                    "canInstallPackages" -> {
                        // Before API 26 there is no per-app install-unknown-apps permission, so
                        // true is reported.
                        val can = if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                            true
                        } else {
                            outerActivity.packageManager.canRequestPackageInstalls()
                        }
                        result.success(can)
                    }

                    "openInstallPermissionSettings" -> {
                        // On API 25 and below nothing is opened, but the call still reports true.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            outerActivity.startActivity(
                                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$pkg"))
                            )
                        }
                        result.success(true)
                    }

                    "installApk" -> {
                        val path = call.argument<String>("path")
                        // A null path and a path to a missing file both produce a NO_FILE error
                        // before any URI is built.
                        if (path == null || !File(path).exists()) {
                            result.error("NO_FILE", "Update file not found", null)
                        } else {
                            // The authority must match a FileProvider declared for this package.
                            // Otherwise getUriForFile throws IllegalArgumentException, which the
                            // outer catch reports as APP_UPDATE_ERROR.
                            val uri = FileProvider.getUriForFile(
                                outerActivity,
                                "$pkg.appupdate.fileprovider",
                                File(path)
                            )
                            val i = Intent(Intent.ACTION_VIEW).apply {
                                setDataAndType(uri, "application/vnd.android.package-archive")
                                // The read grant lets the installer open the content URI. NEW_TASK
                                // starts the installer in its own task.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            outerActivity.startActivity(i)
                            // True means the installer was launched, not that the update was
                            // installed.
                            result.success(true)
                        }
                    }

                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                result.error("APP_UPDATE_ERROR", e.message, null)
            }
        }
    }
}
