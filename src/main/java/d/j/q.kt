/*
 * Singleton empty read-only list whose members all answer from a size of zero. Lookups report -1
 * or false, and indexed access throws. Iterators and sub-lists accept only index 0 or the range
 * 0..0.
 */
package d.j

import java.io.Serializable

/**
 * Shared empty list: it equals any empty list and hashes to 1, as the List contract requires.
 */
internal object q : List<Nothing>, Serializable, RandomAccess {
    override val size: Int get() = 0
    override fun isEmpty(): Boolean = true
    override fun contains(element: Nothing): Boolean = false
    /**
     * True only for an empty argument, since no element can be found here.
     */
    override fun containsAll(elements: Collection<Nothing>): Boolean = elements.isEmpty()
    /**
     * No index is valid in a list of size zero, so every call throws; the Nothing return type
     * reflects that it never returns.
     */
    override fun get(index: Int): Nothing = throw IndexOutOfBoundsException("Empty list has no index $index")
    override fun indexOf(element: Nothing): Int = -1
    override fun lastIndexOf(element: Nothing): Int = -1
    override fun iterator(): Iterator<Nothing> = java.util.Collections.emptyListIterator()
    override fun listIterator(): ListIterator<Nothing> = java.util.Collections.emptyListIterator()
    /**
     * Position 0 is the only cursor position an empty list has, so any other index throws.
     */
    override fun listIterator(index: Int): ListIterator<Nothing> =
        if (index == 0) listIterator() else throw IndexOutOfBoundsException("Index: $index")
    /**
     * The range 0..0 is the whole of an empty list, so the list itself is returned instead of a
     * new view.
     */
    override fun subList(fromIndex: Int, toIndex: Int): List<Nothing> =
        if (fromIndex == 0 && toIndex == 0) this else throw IndexOutOfBoundsException("$fromIndex..$toIndex")

    override fun equals(other: Any?): Boolean = other is List<*> && other.isEmpty()
    override fun hashCode(): Int = 1
    override fun toString(): String = "[]"
}
