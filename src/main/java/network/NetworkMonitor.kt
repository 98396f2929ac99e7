/*
 * Looks up the ConnectivityManager once, at construction, from the given context.
 */
package network

import android.content.Context
import android.net.ConnectivityManager

class NetworkMonitor(val context: Context) {
    val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
}
