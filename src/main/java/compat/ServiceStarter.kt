package compat

import android.content.Context
import android.content.Intent
import android.os.Build

object ServiceStarter {
    /** Starts the service, as a foreground service from API 26 on. */
    @JvmStatic
    fun start(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
