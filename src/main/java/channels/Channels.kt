/*
 * Types for method channels: a call made of a method name and arguments, result and handler
 * interfaces, JSON codec markers, and a channel bound to a messenger.
 */
package channels

import executors.EngineMessenger

class ChannelCall(val method: String, val arguments: Any?)

interface ChannelResult : channel.ChannelResult

interface CallHandler {
    fun onMethodCall(methodCall: ChannelCall, result: ChannelResult)
}

/** The codec of method calls in JSON. */
enum class JsonCalls { INSTANCE }

/** The codec of messages in JSON. */
enum class JsonMessages { INSTANCE }

interface Messenger

/** A named method channel; its handler is registered with the messenger under the name. */
class CallChannel(val messenger: EngineMessenger, val name: String, val codec: JsonCalls, val queue: Any?) {
    fun setHandler(handler: CallHandler?) {
        // The channel keeps no handler of its own, so the messenger holds the only reference to
        // it.
        messenger.setCallHandler(name, handler)
    }
}
