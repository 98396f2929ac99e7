/*
 * Remote streaming state. Each RemoteStream moves between Initial, Open and Error and keeps a
 * reconnect backoff; RemoteStore owns a write stream and a watch stream, which start and stop
 * together, plus an online-state tracker and a network flag.
 */
package remote

import rpc.CallStatus
import session.OnlineStateTracker

object HeaderFilter {
    /** Lower-case names of the headers worth logging. */
    @JvmField
    val LOGGED_HEADERS = setOf("date", "server", "x-request-id")
}

enum class Reachability { REACHABLE, UNREACHABLE }

enum class StreamState { Initial, Open, Error }

/** A stream's state and its reconnect backoff, which doubles on each failed close. */
class RemoteStream {
    var state = StreamState.Initial
        private set
    var backoffMillis = 0L
        private set
    var closeStatus: CallStatus? = null
        private set

    fun start() {
        state = StreamState.Open
    }

    fun stop() {
        state = StreamState.Initial
    }

    fun isStarted() = state == StreamState.Open

    fun close(finalState: StreamState, status: CallStatus) {
        state = finalState
        closeStatus = status
        // The first failed close sets the backoff to 1000 ms, and each later one doubles it up to
        // a 60000 ms cap: 1000, 2000, 4000, through 32000, then 60000. An OK close leaves the
        // backoff unchanged; only resetBackoff returns it to 0.
        if (!status.isOk()) backoffMillis = if (backoffMillis == 0L) 1000 else minOf(backoffMillis * 2, 60000)
    }

    fun resetBackoff() {
        backoffMillis = 0
    }
}

class RemoteStore {
    val onlineStateTracker = OnlineStateTracker()
    var networkReady = false
    val writeStream = RemoteStream()
    val watchStream = RemoteStream()

    fun startStreams() {
        writeStream.start()
        watchStream.start()
    }

    fun stopStreams() {
        writeStream.stop()
        watchStream.stop()
    }
}
