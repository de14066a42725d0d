package text

/**
 Utility methods for character manipulation.
 */
open class CharUtils {

    companion object {
        /**
         * isWhitespace covers tab and newline but not no-break spaces, and isSpaceChar covers
         * those. Together they count both kinds as space.
         */
        fun isSpace(c: Char): Boolean {
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }
    }
}
