/*
 * Returns a new ArrayIterator over the given array, starting at index zero.
 */
package app.intrinsics

public fun <T> iterator(array: Array<out T>): Iterator<T> = ArrayIterator(array)
