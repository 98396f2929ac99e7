/*
 * A unique marker object; only identity comparisons against it have any meaning.
 */
package flowinternal

object EmptyValue {
    @JvmField
    val NULL_MARKER = Any()
}
