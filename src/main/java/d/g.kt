/*
 * Infix builder that pairs a receiver with an argument, so 1 a 2 gives e_2 holding (1, 2).
 */
package d

infix fun <A, B> A.a(that: B): e_2<A, B> = e_2(this, that)
