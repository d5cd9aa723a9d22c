/*
 * Declares an open subclass of u with no members of its own.
 */
package d.j

internal open class a_2 : u()
