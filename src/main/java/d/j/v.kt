package d.j

public fun <K, V> Map<out K, V>.b(): Map<K, V> {
    // The map must not be empty, or next() throws NoSuchElementException; only the first entry is
    // kept.
    val entry = entries.iterator().next()
    return java.util.Collections.singletonMap(entry.key, entry.value)
}

/**
 * Returns an appropriate value to initialize a HashMap with the expected size.
 */
public fun a(expectedSize: Int): Int {
    // Negative sizes pass through unchanged.
    if (expectedSize < 0) {
        return expectedSize
    }
    if (expectedSize < 3) {
        return expectedSize + 1
    }
    // For example, 12 gives 12 / 0.75 + 1 = 17, so 12 entries fit without rehashing.
    if (expectedSize < 1073741824) {
        // 0.75 is the default load factor.
        return (expectedSize / 0.75F + 1.0F).toInt()
    }
    // From 1073741824 up, the result is capped.
    return Int.MAX_VALUE
}
