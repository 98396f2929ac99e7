package shared

import channels.JsonMessages
import channels.Messenger

/** A named message channel over a messenger. */
class CompositeHolder(val messenger: Messenger, val name: String, val codec: JsonMessages, val queue: Any?)
