/*
 * Draws each page into a white bitmap and writes the document as a PDF in which every page is a
 * single full-page RGB image. Android's own writer keeps drawn text and shapes as vector content,
 * so here pages can be counted and pixels decoded, but no text can be found in the file.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the native PDF renderer behind {@link PdfDocument}, which Robolectric lacks: each
 * page is drawn into a white bitmap of the page size, and the document is written as a PDF 1.4
 * with one image per page. Registered for the tests in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, List<Bitmap>> documents = new ConcurrentHashMap<>();
    private static final Map<Long, Bitmap> openPages = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateDocument() {
        long handle = handles.incrementAndGet();
        documents.put(handle, new ArrayList<>());
        return handle;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height,
                                          int left, int top, int right, int bottom) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        openPages.put(document, page);
        try {
            // A native canvas drawn straight into the page's bitmap; the PdfCanvas wrapping it
            // is its only owner.
            Method initRaster = Canvas.class.getDeclaredMethod("nInitRaster", long.class);
            initRaster.setAccessible(true);
            return (long) initRaster.invoke(null, page.getNativeInstance());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        documents.get(document).add(openPages.remove(document));
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) {
        List<Bitmap> pages = documents.get(document);
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        try {
            write(pdf, "%PDF-1.4\n");
            // Objects: 1 catalog, 2 page tree, then per page a page, its content and its image.
            StringBuilder kids = new StringBuilder();
            for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
            object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
            object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>", null);
            for (int i = 0; i < pages.size(); i++) {
                Bitmap page = pages.get(i);
                int width = page.getWidth();
                int height = page.getHeight();
                object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height
                        + "] /Resources << /XObject << /Im0 " + (5 + 3 * i) + " 0 R >> >> /Contents "
                        + (4 + 3 * i) + " 0 R >>", null);
                byte[] content = ("q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q")
                        .getBytes(StandardCharsets.US_ASCII);
                object(pdf, offsets, "<< /Length " + content.length + " >>", content);
                int[] pixels = new int[width * height];
                page.getPixels(pixels, 0, width, 0, 0, width, height);
                ByteArrayOutputStream rgb = new ByteArrayOutputStream();
                try (DeflaterOutputStream deflater = new DeflaterOutputStream(rgb)) {
                    for (int pixel : pixels) {
                        deflater.write(pixel >> 16);
                        deflater.write(pixel >> 8);
                        deflater.write(pixel);
                    }
                }
                object(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                        + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length "
                        + rgb.size() + " >>", rgb.toByteArray());
            }
            int xref = pdf.size();
            write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
            for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
            write(pdf, "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
            pdf.writeTo(out);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Implementation
    protected void nativeClose(long document) {
        documents.remove(document);
        openPages.remove(document);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String dictionary, byte[] stream)
            throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + dictionary + "\n");
        if (stream != null) {
            write(pdf, "stream\n");
            pdf.write(stream);
            write(pdf, "\nendstream\n");
        }
        write(pdf, "endobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) throws IOException {
        pdf.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
