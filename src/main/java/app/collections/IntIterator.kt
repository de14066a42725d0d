package app.collections

/**
 * An iterator over ints: next() boxes what nextInt() returns.
 */
abstract class IntIterator : Iterator<Int> {
    final override fun next(): Int = nextInt()

    abstract fun nextInt(): Int
}
