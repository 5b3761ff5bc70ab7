package unnamed;

import android.graphics.pdf.PdfDocument;

/** The open report page, or null between pages. */
public final class PageHolder {
    public PdfDocument.Page value;
}
