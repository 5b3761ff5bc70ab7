package unnamed;

public final class FormatUtil {
    private FormatUtil() {
    }

    /** The number between a prefix and a suffix: ("Page ", 2, "  |  …") gives "Page 2  |  …". */
    public static String concat(int number, String prefix, String suffix) {
        return prefix + number + suffix;
    }
}
