/*
 * Plain holders for a wrapped ContentInfo, a set of pending capture checks, a nullable spell-check
 * handler, and a cancellation signal with its flag.
 */
package app.bridge

import android.os.CancellationSignal
import android.view.ContentInfo
import capture.CaptureCheck

class ContentInfoImpl(val info: ContentInfo)

class CaptureResultDispatcher {
    val pendingChecks = HashSet<CaptureCheck>()
}

class SpellCheckBinding(var handler: io.flutter.plugin.editing.h?)

class CancellationHolder {
    var signal: CancellationSignal? = null
    var canceled = false
}
