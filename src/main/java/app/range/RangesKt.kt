/*
 * Plain Int helpers for clamping values and building ranges.
 */
package app.range

fun max(a: Int, b: Int): Int = if (a < b) b else a

fun min(a: Int, b: Int): Int = if (a > b) b else a

/**
 * Throws when the bounds are reversed; e.g. coerceIn(12, 0, 10) gives 10.
 */
fun coerceIn(value: Int, minimumValue: Int, maximumValue: Int): Int {
    if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if (value < minimumValue) return minimumValue
    if (value > maximumValue) return maximumValue
    return value
}

fun downTo(from: Int, to: Int): IntProgression {
    return IntProgression.fromClosedRange(from, to, -1)
}

/**
 * Because to - 1 would overflow at Int.MIN_VALUE, that case returns the empty range; e.g. until(0,
 * 3) gives 0..2.
 */
fun until(from: Int, to: Int): IntRange {
    if (to <= Int.MIN_VALUE) return IntRange.empty()
    return IntRange(from, to - 1)
}
