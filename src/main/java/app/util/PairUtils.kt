/*
 * Infix helper, so that `a pairOf b` builds ValuePair(a, b).
 */
package app.util

infix fun <A, B> A.pairOf(other: B): ValuePair<A, B> = ValuePair(this, other)
