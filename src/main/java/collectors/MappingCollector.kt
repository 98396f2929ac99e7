/*
 * Forwards each emitted value to the wrapped collector within the same suspend call.
 */
package collectors

import flows.ValueCollector

/** Hands each value on to collector; mode 0 leaves values as they are. */
class MappingCollector(val collector: ValueCollector, val mode: Int) : ValueCollector {
    override suspend fun emit(value: Any?) {
        collector.emit(value)
    }
}
