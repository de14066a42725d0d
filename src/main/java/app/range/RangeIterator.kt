/*
 * Yields values from start by step up to and including last, then clears hasNextFlag so a further
 * nextInt throws. last must be reachable from start in whole steps.
 */
package app.range

import app.collections.IntIterator
import java.util.NoSuchElementException

class RangeIterator(start: Int, private val last: Int, private val step: Int) : IntIterator() {
    private var hasNextFlag = if (step > 0) start <= last else start >= last
    private var nextValue = if (hasNextFlag) start else last

    override fun hasNext(): Boolean = hasNextFlag

    override fun nextInt(): Int {
        val value = nextValue
        if (value == last) {
            if (!hasNextFlag) throw NoSuchElementException()
            hasNextFlag = false
        } else {
            nextValue += step
        }
        return value
    }
}
