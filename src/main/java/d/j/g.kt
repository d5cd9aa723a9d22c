package d.j

/**
 * Returns an empty read-only list.
 */
public fun <T> b(): List<T> = q

/**
 * Sizes 0 and 1 become the shared empty list or a singleton; larger lists are returned as is, not
 * copied.
 */
internal fun <T> List<T>.c() = when (size) {
    0 -> b()
    1 -> a(this[0])
    else -> this
}
