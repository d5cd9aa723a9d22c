/*
 * JUnit tests that pin exact results of the helpers in d and d.j: a lazy holder built through
 * lazyOf, an infix pair, an Int function tested alongside map helpers, and list and array helpers.
 * The tests assert precise outputs, including hash codes, toString text and instance identity, so
 * any change in what those helpers return fails here.
 */
package d

import d.j.a as wrap
import d.j.b
import d.j.c
import d.j.f
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Called at the top level, where no receiver makes the pair's infix a the nearer match. */
private fun <T> lazyOf(initializer: () -> T) = a(initializer)

/** L3: the lazy, pair, list and map helpers of d and d.j. */
class LibraryHelpersTest {
    @Test
    fun lazyValueIsComputedOnceCachesNullAndRetriesAfterAThrow() {
        var calls = 0
        val once = lazyOf { calls++; "value" }
        assertEquals("Lazy value not initialized yet.", once.toString())
        assertEquals("value", once.value)
        assertEquals("value", once.value)
        assertEquals(1, calls)

        var nullCalls = 0
        val empty = lazyOf<String?> { nullCalls++; null }
        assertNull(empty.value)
        assertNull(empty.value)
        assertEquals(1, nullCalls)

        var attempts = 0
        val flaky = lazyOf { if (attempts++ == 0) throw IllegalStateException("first") else "second" }
        try {
            flaky.value
        } catch (expected: IllegalStateException) {
        }
        assertEquals("second", flaky.value)
        // attempts reaches 2 only because the failed first read left nothing cached.
        assertEquals(2, attempts)
    }

    @Test
    fun pairEqualityHashAndText() {
        // Order matters, so swapped components must compare unequal. Null components are allowed
        // and hash to 0.
        val pair = 1 a 2
        assertEquals(1 a 2, pair)
        assertNotEquals(2 a 1, pair)
        assertEquals(33, pair.hashCode())
        assertEquals(0, (null a null).hashCode())
        assertEquals("(1, 2)", pair.toString())
        assertEquals(1, pair.a())
        assertEquals(2, pair.b())
    }

    @Test
    fun mapCapacityAndMapHelpers() {
        // The edge inputs are a negative value, which must come back unchanged, and 1073741824,
        // which must give Int.MAX_VALUE rather than a wrapped negative.
        assertEquals(-1, d.j.a(-1))
        assertEquals(3, d.j.a(2))
        assertEquals(17, d.j.a(12))
        assertEquals(Int.MAX_VALUE, d.j.a(1073741824))
        assertEquals(mapOf("k" to 1), mapOf("k" to 1, "l" to 2).b())
        assertEquals(emptyMap<Any?, Nothing>(), d.j.r)
        // 0 is the hash the Map contract gives an empty map.
        assertEquals(0, d.j.r.hashCode())
    }

    @Test
    fun listHelpers() {
        assertEquals(listOf("x"), d.j.a("x"))
        assertEquals(emptyList<String>(), b<String>())
        // 1 is the hash the List contract gives an empty list.
        assertEquals(1, b<String>().hashCode())
        // assertSame requires the empty case to return the exact instance that b() gives, and a
        // list of two or more elements to come back as itself.
        assertSame(b<String>(), listOf<String>().c())
        assertEquals(listOf(5), mutableListOf(5).c())
        val many = listOf(1, 2)
        assertSame(many, many.c())

        val array = arrayOf(3, 1, 2)
        // The view is checked after array[0] = 9 to prove it follows later writes to the array.
        val view = array.wrap()
        array[0] = 9
        assertEquals(listOf(9, 1, 2), view)
        array.b(compareBy { it })
        assertEquals(listOf(1, 2, 9), array.toList())
        val reversed = mutableListOf(1, 2, 3)
        // Must reverse the list in place, since the same list is asserted afterwards.
        reversed.f()
        assertEquals(listOf(3, 2, 1), reversed)
        assertTrue(d.j.r.keys.isEmpty() && d.j.r.values.isEmpty())
    }
}
