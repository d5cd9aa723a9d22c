package d.j;

import java.util.Arrays;
import java.util.List;

class d_2 {
    /**
     * The list writes through to the array, which is not copied.
     */
    static <T> List<T> a(T[] array) {
        // The returned list has a fixed size: add or remove throws.
        return Arrays.asList(array);
    }
}
