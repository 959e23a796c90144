package tv.ip.analytics.logging

import android.util.Log

// The analytics library's log: `log.i { message }` builds the message only when Android writes it.
class Logger(private val tag: String) {

    fun i(message: () -> String) {
        // The message lambda runs only when this check passes, so skipped messages cost nothing to
        // build.
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, message())
        }
    }
}

val log = Logger("Analytics")
