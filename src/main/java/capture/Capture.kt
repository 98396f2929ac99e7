/*
 * A capture-check interface, and a controller that keeps named use-case flags and rebuilds its
 * session from them.
 */
package capture

import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import session.SessionConfig
import session.UseCaseAttachState

interface CaptureCheck {
    fun matches(result: TotalCaptureResult): Boolean
}

class CameraController {
    val useCaseRegistry = UseCaseRegistry()
    var session: SessionConfig? = null
        private set

    class UseCaseRegistry {
        val attachments = LinkedHashMap<String, UseCaseAttachState>()
    }

    fun debugLog(message: String, throwable: Throwable?) {
        Log.d("CameraController", message, throwable)
    }

    /** Rebuilds the session from the use cases that are both attached and active. */
    fun updateSession() {
        // The registry keeps insertion order, so a (attached and active) put in before b (attached
        // but inactive) gives a session of [a]. An empty registry gives an empty list, not null.
        session = SessionConfig(useCaseRegistry.attachments.filterValues { it.attached && it.active }.keys.toList())
    }
}
