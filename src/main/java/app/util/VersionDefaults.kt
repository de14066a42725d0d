/*
 * Supplies version 1.6.21 as the value of AppVersion.defaultVersion.
 */
package app.util

internal object VersionDefaults {
    @JvmStatic
    fun defaultVersion(): AppVersion = AppVersion(major = 1, minor = 6, patch = 21)
}
