package unnamed;

/** The baseline, in points from the top, of the next row drawn on the open page. */
public final class YCursor {
    public float value;
}
