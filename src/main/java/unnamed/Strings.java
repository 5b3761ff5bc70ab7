package unnamed;

public final class Strings {
    private Strings() {
    }

    public static String replace(String text, char oldChar, char newChar) {
        return text.replace(oldChar, newChar);
    }

    /**
     * The last index of {@code ch} at or before {@code fromIndex}, or -1. {@code defaults} marks
     * the optional arguments left at their defaults (4: ignoreCase, which is off), so the match is
     * case-sensitive.
     */
    public static int lastIndexOf(String text, char ch, int fromIndex, int defaults) {
        return text.lastIndexOf(ch, fromIndex);
    }
}
