package app.booking.incoming

import com.jaldavik.tnta.MainActivity
import io.flutter.plugin.common.MethodChannel

/**
 * Result callback for `incomingBookingAcceptRequested`: a successful reply
 * clears the pending booking extras. Errors and notImplemented are ignored.
 */
class IncomingBookingResult(
    val outerActivity: MainActivity,
) : MethodChannel.Result {
    override fun success(result: Any?) {
        // Clearing the extras stops a later handshake from sending the same booking to Dart a
        // second time.
        outerActivity.pendingExtras = null
    }

    override fun error(code: String, message: String?, details: Any?) = Unit

    override fun notImplemented() = Unit
}
