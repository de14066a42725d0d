/*
 * Serializable base for function objects that stores an arity and formats toString through
 * renderLambdaToString.
 */
package app.intrinsics

import java.io.Serializable

public abstract class Lambda<out R>(private val arity: Int) : FunctionMarker<R>, Serializable {
    override fun toString(): String = renderLambdaToString(this)
}
