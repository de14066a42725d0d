/*
 * Shared empty list whose get always throws, whatever the index.
 */
package app.collections

import java.io.Serializable

internal object EmptyList : java.util.AbstractList<Nothing>(), Serializable, RandomAccess {
    override val size: Int get() = 0
    override fun get(index: Int): Nothing = throw IndexOutOfBoundsException("Empty list doesn't contain element at index $index.")
    /**
     * Deserializing returns this same singleton instead of a new copy.
     */
    private fun readResolve(): Any = EmptyList
}
