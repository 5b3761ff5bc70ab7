/*
 * Turns an array into an ordered set without duplicates.
 */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetFactory {
    private SetFactory() {
    }

    public static <T> Set<T> setOf(T[] items) {
        // The first occurrence wins and order is kept, so [a, b, a] gives [a, b].
        return new LinkedHashSet<>(Arrays.asList(items));
    }
}
