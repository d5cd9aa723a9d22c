/*
 * Declares the empty open internal class u, which has no members.
 */
package d.j

internal open class u
