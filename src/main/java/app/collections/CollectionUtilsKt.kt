package app.collections

import java.util.Arrays
import java.util.Collections

internal fun <T> Array<out T>.copyToArray(isVarargs: Boolean): Array<out Any?> {
    // a vararg array that already is an Object[] is returned without copying
    return if (isVarargs && this.javaClass == Array<Any?>::class.java) {
        this
    } else {
        // Other arrays are copied into a new array whose runtime type is Object[], so the result's
        // type does not depend on the source.
        Arrays.copyOf(this, this.size, Array<Any?>::class.java)
    }
}

public fun <T> singletonList(element: T): List<T> = Collections.singletonList(element)
