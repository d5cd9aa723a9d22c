package d.j

import java.io.Serializable

/**
 * Shared empty set: it equals any empty set and hashes to 0, as the Set contract requires.
 */
internal object s : Set<Nothing>, Serializable {
    override val size: Int get() = 0
    override fun isEmpty(): Boolean = true
    override fun contains(element: Nothing): Boolean = false
    /**
     * Holds only for an empty argument.
     */
    override fun containsAll(elements: Collection<Nothing>): Boolean = elements.isEmpty()
    override fun iterator(): Iterator<Nothing> = java.util.Collections.emptyIterator()

    /**
     * Any empty Set is equal whatever its class; an empty List is not.
     */
    override fun equals(other: Any?): Boolean = other is Set<*> && other.isEmpty()
    override fun hashCode(): Int = 0
    override fun toString(): String = "[]"
}
