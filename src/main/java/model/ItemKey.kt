/*
 * Keys are ordered by plain string comparison of their paths, so "a/10" sorts before "a/9".
 */
package model

data class ItemKey(val path: String) : Comparable<ItemKey> {
    override fun compareTo(other: ItemKey): Int = path.compareTo(other.path)
}
