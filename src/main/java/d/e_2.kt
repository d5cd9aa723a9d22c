/*
 * An immutable, serializable pair whose a() and b() return its two values. Equality compares both
 * values, and the hash counts a null value as 0.
 */
package d

import java.io.Serializable

class e_2<out A, out B>(
    private val b: A,
    private val c: B
) : Serializable {
    override fun toString(): String = "($b, $c)"

    fun a(): A = b

    fun b(): B = c

    override fun equals(other: Any?): Boolean =
        this === other || (other is e_2<*, *> && b == other.b && c == other.c)

    override fun hashCode(): Int = (b?.hashCode() ?: 0) * 31 + (c?.hashCode() ?: 0)
}
