/*
 * A value, a pending value, and a linked list of pending callbacks.
 */
package waiting

import callbacks.PendingCallback
import java.util.LinkedList

class ValueHolder {
    var value: Any? = null
    val waiters = LinkedList<PendingCallback>()
    var pending: Any? = null
}
