/*
 * currentValue turns the marker back into null. compareAndSet compares by identity, so expect must
 * be the very instance held, not an equal copy.
 */
package flow

import flowinternal.EmptyValue
import java.util.concurrent.atomic.AtomicReference

/** A compare-and-set holder; a null value is kept as EmptyValue.NULL_MARKER. */
class MutableStateHolder(initial: Any) {
    private val value = AtomicReference(initial)

    fun currentValue(): Any? = value.get().takeUnless { it === EmptyValue.NULL_MARKER }

    fun compareAndSet(expect: Any, update: Any): Boolean = value.compareAndSet(expect, update)
}
