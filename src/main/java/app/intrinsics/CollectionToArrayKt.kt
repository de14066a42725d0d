/*
 * Copies a collection into an array by iterating it, using size only as the starting capacity:
 * extra elements grow the buffer by half, and missing ones trim it. The second form fills the
 * caller's array when it is large enough, else a new array of its component type.
 */
package app.intrinsics

import java.util.Arrays

internal fun toArray(collection: Collection<*>): Array<Any?> {
    val localSize = collection.size
    // An empty size, or an iterator with nothing left, returns the shared EMPTY_ARRAY.
    if (localSize == 0) return EMPTY_ARRAY

    val iter = collection.iterator()
    if (!iter.hasNext()) return EMPTY_ARRAY

    var result = arrayOfNulls<Any>(localSize)
    var i = 0
    while (true) {
        result[i++] = iter.next()
        if (i >= result.size) {
            if (!iter.hasNext()) return result

            // more elements than reported: grow by half
            var newCapacity = (i * 3 + 1) ushr 1
            // Growth halves i*3+1, so i=10 gives 15. If that overflows to a value not above i,
            // capacity is clamped to Int.MAX_VALUE - 2, and OutOfMemoryError is thrown once i
            // already reaches it.
            if (newCapacity <= i) {
                newCapacity = Int.MAX_VALUE - 2
                if (i >= Int.MAX_VALUE - 2)
                    throw OutOfMemoryError()
            }

            result = Arrays.copyOf(result, newCapacity)
        } else if (!iter.hasNext()) {
            return Arrays.copyOf(result, i)
        }
    }
}
private val EMPTY_ARRAY = arrayOfNulls<Any>(0)
internal fun toArray(collection: Collection<*>, array: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val localSize = collection.size
    if (localSize == 0) {
        if (array.isNotEmpty())
            array[0] = null
        return array
    }

    val iter = collection.iterator()
    if (!iter.hasNext()) {
        if (array.isNotEmpty())
            array[0] = null
        return array
    }

    // Reflection keeps the caller's runtime component type, so a String[] argument yields a
    // String[].
    @Suppress("UNCHECKED_CAST")
    var result = if (localSize <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, localSize) as Array<Any?>

    var i = 0
    while (true) {
        result[i++] = iter.next()
        if (i >= result.size) {
            if (!iter.hasNext()) return result

            // more elements than reported: grow by half
            var newCapacity = (i * 3 + 1) ushr 1
            if (newCapacity <= i) {
                newCapacity = Int.MAX_VALUE - 2
                if (i >= Int.MAX_VALUE - 2)
                    throw OutOfMemoryError()
            }

            result = Arrays.copyOf(result, newCapacity)
        } else if (!iter.hasNext()) {
            // When the caller's array is longer than the elements, the slot after the last one is
            // set to null; with five slots and three elements, index 3 is cleared.
            if (result === array) {
                array[i] = null // null-terminate
                return array
            }
            return Arrays.copyOf(result, i)
        }
    }
}
