/*
 * Functional interface for a call that takes two arguments and returns one result.
 */
package app.functions

fun interface BinaryFunction<P1, P2, R> {
    fun invoke(p1: P1, p2: P2): R
}
