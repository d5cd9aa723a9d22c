package d.j

/**
 * Returns a [List] that wraps the original array.
 */
fun <T> Array<out T>.a(): List<T> {
    return d_2.a(this)
}

/**
 * Sorts the array in-place according to the order specified by the given [comparator].
 */
public fun <T> Array<T>.b(comparator: Comparator<in T>) {
    // Arrays of 0 or 1 elements are left untouched, so the comparator is never called for them.
    if (size > 1) java.util.Arrays.sort(this, comparator)
}
