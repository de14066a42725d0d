/*
 * Linear-scan membership and index lookup for arrays; contains is true exactly when indexOf finds
 * a match at some index.
 */
package app.collections

operator fun <T> Array<out T>.contains(element: T): Boolean {
    return indexOf(element) >= 0
}

fun <T> Array<out T>.indexOf(element: T): Int {
    // Null matches only null slots; otherwise element.equals decides, and the first match wins.
    if (element == null) {
        for (index in indices) {
            if (this[index] == null) {
                return index
            }
        }
    } else {
        for (index in indices) {
            if (element == this[index]) {
                return index
            }
        }
    }
    return -1
}
