package d.j

/**
 * Reverses elements of the list in-place.
 */
public fun <T> MutableList<T>.f() {
    // The list must support replacing elements, since reversal swaps them in place.
    java.util.Collections.reverse(this)
}
