/*
 * Adapts a Sequence to Iterable by delegating each iterator() call.
 */
package app.collection

fun <T> Sequence<T>.asIterable(): Iterable<T> {
    return object : Iterable<T> {
        override fun iterator(): Iterator<T> {
            return this@asIterable.iterator()
        }
    }
}
