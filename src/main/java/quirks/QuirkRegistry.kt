/*
 * Returns the first quirk, in constructor order, that is an instance of the type, subclasses
 * included.
 */
package quirks

class QuirkRegistry(vararg quirks: Any) {
    private val quirks = quirks.toList()

    /** The registered quirk of that class, or null. */
    fun <T> find(type: Class<T>): T? = quirks.firstOrNull { type.isInstance(it) }?.let(type::cast)
}
