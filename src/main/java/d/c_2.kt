/*
 * Wraps an initializer in f, which computes the value once on first read.
 */
package d

public fun <T> a(initializer: () -> T): Lazy<T> = f(initializer)
