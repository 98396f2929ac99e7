/*
 * Equality comes from the data class, so two tasks with an equal target and kind are equal and
 * hash alike.
 */
package dispatch

/**
 * Work handed to a transaction. Kind 15 is a TaskHolder's "build overlays" work: this library keeps
 * no overlays, so it has nothing to build beyond running inside the transaction.
 */
data class IndexedTask(val target: Any, val kind: Int) : Runnable {
    override fun run() {}
}
