/*
 * Ignores the method name and arguments, and answers every call with a null success.
 */
package navigation

import channels.CallHandler
import channels.ChannelCall
import channels.ChannelResult

/** Acknowledges every navigation call. */
class NavigationCallHandler : CallHandler {
    override fun onMethodCall(methodCall: ChannelCall, result: ChannelResult) {
        result.success(null)
    }
}
