package text

/**
 Character comparison functions.
 */
class CharComparison : CharUtils() {

    companion object {

        /**
         Are two characters equal?

         @param  c1       the first character
         @param  c2       the second character
         @param  ignoreCase true if case should be ignored,
         if false  the characters must match in case
         @return true if the characters are equal, false otherwise.
         */
        fun charsEqual(c1: Char, c2: Char, ignoreCase: Boolean): Boolean {
            // Identical characters match at once, whatever the case flag.
            if (c1 == c2) {
                return true
            }
            if (ignoreCase) {
                // If characters don't match but case may be ignored,
                // try converting both characters to uppercase.
                val uc1 = Character.toUpperCase(c1)
                val uc2 = Character.toUpperCase(c2)
                if (uc1 == uc2) {
                    return true
                }
                // Last check: compare the lowercase forms of the uppercased characters.
                if (Character.toLowerCase(uc1) == Character.toLowerCase(uc2)) {
                    return true
                }
            }
            return false
        }

    }
}
