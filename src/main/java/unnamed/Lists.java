/*
 * List helper that fails loudly instead of returning null.
 */
package unnamed;

import java.util.List;
import java.util.NoSuchElementException;

public final class Lists {
    private Lists() {
    }

    public static <T> T first(List<T> list) {
        // An empty list throws NoSuchElementException. A null list throws a NullPointerException
        // at isEmpty.
        if (list.isEmpty()) throw new NoSuchElementException("List is empty.");
        return list.get(0);
    }
}
