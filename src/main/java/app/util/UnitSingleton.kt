/*
 * Singleton object whose string form is fixed to "kotlin.Unit".
 */
package app.util

object UnitSingleton {
    override fun toString(): String = "kotlin.Unit"
}
