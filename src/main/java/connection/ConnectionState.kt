/*
 * Connection states ranked by an integer priority; the initial state is one shared instance with
 * priority 0, reached through its companion.
 */
package connection

open class ConnectionState(val priority: Int)

class IdleState(priority: Int) : ConnectionState(priority)

class LoadingState(priority: Int) : ConnectionState(priority)

class ErrorState(priority: Int) : ConnectionState(priority)

class InitialState private constructor() : ConnectionState(0) {
    companion object {
        @JvmField
        val DEFAULT = InitialState()
    }
}
