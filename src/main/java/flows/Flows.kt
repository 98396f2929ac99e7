/*
 * Suspending collector and flow interfaces; a flow emits into the collector passed to it.
 */
package flows

interface ValueCollector {
    suspend fun emit(value: Any?)
}

interface ValueFlow {
    suspend fun emit(value: ValueCollector)
}
