/*
 * Walks an array front to back with an advancing cursor.
 */
package app.intrinsics

import java.util.NoSuchElementException

internal class ArrayIterator<T>(private val array: Array<out T>) : Iterator<T> {
    private var index = 0
    override fun hasNext(): Boolean = index < array.size
    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undoing the increment keeps the cursor at the end, and an overrun surfaces as
            // NoSuchElementException.
            index--
            throw NoSuchElementException(e.message)
        }
    }
}
