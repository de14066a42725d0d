/*
 * List factories: empty varargs give a new ArrayList or the shared EmptyList; lastIndex is size
 * minus one, so -1 for an empty list.
 */
package app.collections

import java.util.ArrayList

public fun <T> arrayListOf(vararg elements: T): ArrayList<T> = if (elements.size == 0) ArrayList() else ArrayList(ArrayAsCollection(elements, true))
inline fun <T> listOf(vararg elements: T): List<T> = if (elements.size > 0) elements.asList() else emptyList()
public fun <T> emptyList(): List<T> = EmptyList
public inline val <T> List<T>.lastIndex: Int get() = size - 1
