/*
 * Minimal iterable contract: something that can hand out an iterator.
 */
package app.collection

interface Sequence<out T> {
    operator fun iterator(): Iterator<T>
}
