/*
 * checkState throws IllegalStateException carrying message whenever ok is false.
 */
package preconditions

object Preconditions {
    fun checkState(message: String, ok: Boolean) {
        check(ok) { message }
    }
}
