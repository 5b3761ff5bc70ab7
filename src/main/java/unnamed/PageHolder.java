package unnamed;

/** The open report page (a {@code PdfDocument.Page}), or null between pages. */
public final class PageHolder {
    public Object value;
}
