/*
 * A connectivity network callback, an empty target class, and an interface for a readiness notice.
 */
package callbacks

import android.net.ConnectivityManager

class ReachabilityCallback : ConnectivityManager.NetworkCallback()

class CallbackTarget

interface PendingCallback {
    fun notifyReady()
}
