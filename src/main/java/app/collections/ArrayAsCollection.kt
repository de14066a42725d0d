package app.collections

/**
 * A read-only view of an array; toArray copies it the way copyToArray does.
 */
internal class ArrayAsCollection<T>(val values: Array<out T>, val isVarargs: Boolean) : Collection<T> {
    override val size: Int get() = values.size
    override fun isEmpty(): Boolean = values.size == 0
    override fun contains(element: T): Boolean = values.indexOf(element) >= 0
    override fun containsAll(elements: Collection<T>): Boolean = elements.all { contains(it) }
    override fun iterator(): Iterator<T> = values.iterator()
    fun toArray(): Array<out Any?> = values.copyToArray(isVarargs)
}
