/*
 * A single shared, serializable read-only map with no entries. Every query reports absence, the
 * key and entry views return s, and values returns q. It equals any empty Map, and a hash of 0
 * matches the Map contract's hash for no entries.
 */
package d.j

import java.io.Serializable

internal object r : Map<Any?, Nothing>, Serializable {
    override val size: Int get() = 0
    override fun isEmpty(): Boolean = true
    override fun containsKey(key: Any?): Boolean = false
    override fun containsValue(value: Nothing): Boolean = false
    override fun get(key: Any?): Nothing? = null
    override val entries: Set<Map.Entry<Any?, Nothing>> get() = s
    override val keys: Set<Any?> get() = s
    override val values: Collection<Nothing> get() = q

    override fun equals(other: Any?): Boolean = other is Map<*, *> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "{}"
}
