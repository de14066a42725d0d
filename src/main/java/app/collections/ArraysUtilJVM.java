/*
 * Returns a fixed-size list backed by the array, not a copy.
 */
package app.collections;

import java.util.Arrays;
import java.util.List;

class ArraysUtilJVM {
    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
