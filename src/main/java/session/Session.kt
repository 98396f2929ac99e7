/*
 * Camera session types: a config listing use-case names, an error listener, a tracker that starts
 * at UNKNOWN and changes only through setState, and per-use-case attach and active flags.
 */
package session

import app.camera.OnlineState

/** The use cases a camera session runs. */
class SessionConfig(val useCases: List<String>)

enum class SessionError { SESSION_ERROR_SURFACE_NEEDS_RESET }

interface ErrorListener {
    fun onError(sessionConfig: SessionConfig?, error: SessionError)
}

class OnlineStateTracker {
    var current = OnlineState.UNKNOWN
        private set

    fun setState(state: OnlineState) {
        current = state
    }
}

class UseCaseAttachState(var attached: Boolean, var active: Boolean)
