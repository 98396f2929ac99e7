/*
 * Its sink keeps every sent value, nulls included, in one growing list.
 */
package relay

class EventForwarder {
    val sink = Sink()

    /** Keeps what is sent, in order. */
    class Sink {
        val sent = ArrayList<Any?>()

        fun send(value: Any?) {
            sent.add(value)
        }
    }
}
