package text

/**
 *  Static utility methods for dealing with strings.
 */

/**
Returns a boolean value depending on whether or not the parameters are equal.
A null first string is equal only to a null second string. Otherwise the strings
are compared either exactly or ignoring case.

@param s1 is the first string
@param s2 is the second string
@param ignoreCase true if case should be ignored.
@return true if the strings are equal; false otherwise.
 */
fun equalsWithCase(s1: String?, s2: String?, ignoreCase: Boolean = false): Boolean {
    // A non-null s1 against a null s2 gives false through equals.
    return if (s1 == null) s2 == null
    else if(!ignoreCase) s1.equals(s2) else s1.equals(s2, ignoreCase = true)
}

/**
@return true only if the string is empty or composed of nothing but whitespace.
 */
fun CharSequence.isBlank(): Boolean  {
    // Because the test uses CharUtils.isSpace, a string of only no-break spaces also counts as
    // blank.
    if (this.isEmpty()) return true
    for (index in indices)
        if (!CharUtils.isSpace(this[index])) return false
    return true
}

/**
Compares a region of this string with a region of [other].

@return true if the regions match, optionally ignoring case.
 */
@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
fun String.regionMatches(thisOffset: Int, other: String, otherOffset: Int, length: Int, ignoreCase: Boolean): Boolean {
    // The cast reaches the java.lang.String overloads. Negative or out-of-range offsets make them
    // return false, not throw.
    return if (!ignoreCase) (this as java.lang.String).regionMatches(thisOffset, other, otherOffset, length)
    else (this as java.lang.String).regionMatches(ignoreCase, thisOffset, other, otherOffset, length)
}

/**
@return true if this string starts with [prefix], optionally ignoring case.
 */
@Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
fun String.startsWith(prefix: String, ignoreCase: Boolean = false): Boolean {
    if (!ignoreCase) return (this as java.lang.String).startsWith(prefix)
    // If the prefix is longer than this string, the region is out of range and the result is
    // false.
    return regionMatches(0, prefix, 0, prefix.length, ignoreCase)
}
