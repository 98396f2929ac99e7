package local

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
        var resumeToken: com.google.protobuf.m_2? = null

        fun update(token: com.google.protobuf.m_2?) {
            resumeToken = token
        }
    }
}
