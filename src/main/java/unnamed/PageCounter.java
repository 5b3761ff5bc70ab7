package unnamed;

/** The number of the report page being drawn; 0 before the first page starts. */
public final class PageCounter {
    public int value;
}
