/*
 * Immutable, serializable pair with covariant types, printed as (first, second).
 */
package app.util

import java.io.Serializable

data class ValuePair<out A, out B>(
    val first: A,
    val second: B
) : Serializable {
    override fun toString(): String = "($first, $second)"
}
