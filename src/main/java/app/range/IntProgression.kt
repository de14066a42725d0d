package app.range

/**
 * first, first + step, ... up to last, the last element reachable from first in whole steps that
 * does not pass endInclusive.
 */
open class IntProgression(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    val first: Int = start

    val last: Int = if (step > 0) {
        if (start >= endInclusive) endInclusive else endInclusive - Math.floorMod(Math.floorMod(endInclusive, step) - Math.floorMod(start, step), step)
    } else {
        if (start <= endInclusive) endInclusive else endInclusive + Math.floorMod(Math.floorMod(start, -step) - Math.floorMod(endInclusive, -step), -step)
    }

    override fun iterator(): RangeIterator = RangeIterator(first, last, step)

    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    companion object {
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression = IntProgression(rangeStart, rangeEnd, step)
    }
}
