/*
 * Parts of a local store. The event handler appends every event, null included, in arrival order;
 * the token store keeps only the latest resume token, and update(null) clears it.
 */
package local

import com.google.protobuf.ByteString
import events.StoreEvent

interface LocalTask {
    fun run()
}

interface TransactionRunner {
    fun runTransaction(name: String, work: Runnable)
}

class LocalStore {
    val eventHandler = EventHandler()
    val tokenStore = TokenStore()

    class EventHandler {
        val events = ArrayList<StoreEvent?>()

        fun handle(event: StoreEvent?) {
            events.add(event)
        }
    }

    class TokenStore {
        var resumeToken: ByteString? = null

        fun update(token: ByteString?) {
            resumeToken = token
        }
    }
}
