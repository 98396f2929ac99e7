/*
 * Sets or clears the method-call handler for one named channel.
 */
package executors

import channels.CallHandler

interface EngineMessenger {
    fun setCallHandler(channel: String, handler: CallHandler?)
}
