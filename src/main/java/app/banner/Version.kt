/*
 * Holds a three-part version number and orders versions by major, then minor, then patch; e.g.
 * 2.0.0 sorts after 1.9.9 because the major parts differ.
 */
package app.banner

class Version(var major: Int, var minor: Int, var patch: Int) :
    Comparable<Version> {

    override fun compareTo(other: Version): Int = comparator.compare(this, other)

    companion object {
        private val majorOf: (Version) -> Int = { version: Version -> version.major }
        private val minorOf: (Version) -> Int = { version: Version -> version.minor }
        private val patchOf: (Version) -> Int = { version: Version -> version.patch }

        private val comparator: Comparator<Version> = compareBy(
            majorOf,
            minorOf,
            patchOf
        )
    }
}
