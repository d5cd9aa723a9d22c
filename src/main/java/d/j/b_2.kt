/*
 * Declares the open internal class b_2, which adds nothing to a_2.
 */
package d.j

internal open class b_2 : a_2()
