/*
 * Computes a value on first read and caches it with double-checked locking. c holds the sentinel h
 * until it is set, and because c is volatile a stored value is seen without locking. The slow path
 * locks on the given lock, or on the instance when none is given.
 */
package d

import java.io.Serializable

internal class f<out T>(initializer: () -> T, lock: Any? = null) : Lazy<T>, Serializable {
    private var b: (() -> T)? = initializer
    @Volatile private var c: Any? = h
    private val d_4 = lock ?: this

    override val value: T
        get() {
            return c.let {
                if (it !== h) {
                    @Suppress("UNCHECKED_CAST")
                    return@let it as T
                }
                else {
                    return@let synchronized(d_4) {
                        return@synchronized c.let {
                            if (it !== h) {
                                @Suppress("UNCHECKED_CAST")
                                return@let it as T
                            }
                            // The initializer runs under the lock, so other readers wait for it
                            // and then drop it. If it throws, c stays h and a later read tries
                            // again.
                            val value = b!!()
                            c = value
                            b = null
                            return@synchronized value
                        }
                    }
                }
            }
        }

    override fun isInitialized(): Boolean = c !== h

    override fun toString(): String = if (isInitialized()) value.toString() else "Lazy value not initialized yet."
}
