package d

/**
 * A value that is computed on first read and then kept.
 */
interface a_2<out T> {
    val value: T
}
