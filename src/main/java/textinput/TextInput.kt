/*
 * Edit text with its composing range, optional autofill data, and a reply that adds
 * notImplemented.
 */
package textinput

class EditState(val text: String, val composingStart: Int, val composingEnd: Int)

class InputConfiguration(val autofill: Autofill?) {
    class Autofill(val extra: EditState?)
}

interface ReplyResult : channels.ChannelResult {
    fun notImplemented()
}
