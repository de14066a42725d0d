/*
 * Three-part version number, with each part limited to 0..255. The parts are packed into one int,
 * and ordering, equality and hashing all use that packed value.
 */
package app.util

class AppVersion(
    val major: Int,
    val minor: Int,
    val patch: Int
) : Comparable<AppVersion> {
    companion object {
        @JvmField
        val defaultVersion: AppVersion = VersionDefaults.defaultVersion()
    }

    private val packedVersion: Int = packVersion(major, minor, patch)

    // Packs the three components into one int so versions compare numerically
    private fun packVersion(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
        // For example, 1.6.21 packs to 65536 + 1536 + 21 = 67093.
        return (major shl 16) + (minor shl 8) + patch
    }

    /**
     * Packed values lie between 0 and 16777215, so the subtraction cannot overflow.
     */
    override fun compareTo(other: AppVersion): Int = packedVersion - other.packedVersion

    override fun equals(other: Any?): Boolean {
        return (this === other) || (other is AppVersion && this.packedVersion == other.packedVersion)
    }

    override fun hashCode(): Int = packedVersion

    override fun toString(): String = "$major.$minor.$patch"
}
