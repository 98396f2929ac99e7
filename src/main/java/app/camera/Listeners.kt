/*
 * Online states, a two-argument event callback, and a registry whose group keeps a set of those
 * callbacks.
 */
package app.camera

enum class OnlineState { ONLINE, OFFLINE, UNKNOWN }

interface EventCallback {
    fun onEvent(a: Any?, b: Any?)
}

class ListenerRegistry {
    val listenerGroup = ListenerGroup()

    class ListenerGroup {
        val listeners = HashSet<EventCallback>()
    }
}
