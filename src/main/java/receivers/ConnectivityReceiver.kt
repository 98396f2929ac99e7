/*
 * Extends BroadcastReceiver, so the platform can deliver broadcast intents to it.
 */
package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ConnectivityReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
