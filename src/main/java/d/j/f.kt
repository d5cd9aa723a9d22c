package d.j

/**
 * Returns an immutable list containing only the specified object [element].
 *
 * The returned list is serializable.
 */
public fun <T> a(element: T): List<T> = java.util.Collections.singletonList(element)
