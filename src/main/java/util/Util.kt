/*
 * Logging helpers and executor state. debug formats and writes only while the volatile flag is on,
 * so a disabled debug call never runs String.format; warn formats and writes every time.
 */
package util

import android.util.Log
import java.util.concurrent.Semaphore

object Logger {
    /** Debug messages are written only when this is set. */
    @Volatile
    var debugEnabled = false

    fun isDebugEnabled() = debugEnabled

    fun debug(tag: String, format: String, vararg args: Any?) {
        if (debugEnabled) Log.d(tag, String.format(format, *args))
    }

    fun warn(tag: String, format: String, vararg args: Any?) {
        Log.w(tag, String.format(format, *args))
    }
}

open class PermitExecutor(permits: Int) {
    val permits = Semaphore(permits)
}

class LimitedExecutor(permits: Int) : PermitExecutor(permits)

class TimestampedExecutor {
    @Volatile
    var lastRunMillis = 0L
}
