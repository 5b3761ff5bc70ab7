/*
 * Robolectric tests that drive MainActivity's report exports through its channel handler and
 * inspect what lands on disk: PDF page counts, DOCX XML and media, rejection codes, and the static
 * helpers wrapText, decodeScaledBitmap and drawZoneChart. Each test gets a newly built activity
 * from setUp. report() assembles the argument map from default lines and a portrait, export()
 * sends it and waits for the reply off the main looper, and pages() reads the written PDF back to
 * count its pages.
 */
package com.elmevel.arid_bilge_next;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import unnamed.PageHolder;
import unnamed.YCursor;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() runs the activity through its creation lifecycle, so the handler is called on an
        // activity that is fully started.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Builds a solid-colour PNG of the requested size; the tests check only the decoded
     * dimensions, never the pixels.
     */
    private static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(31, 164, 165));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * await() idles the main looper in 20 ms steps for up to 1500 rounds. A reply that never
     * arrives leaves answers at 0 and every field null instead of hanging the test.
     */
    private Reply export(String method, Map<String, Object> arguments) throws InterruptedException {
        return Reply.send(activity, method, arguments).await();
    }

    /**
     * The defaults are copied into a HashMap because Map.of is immutable, and callers put into the
     * result later (see the charts flag). Pairs in more are applied after the defaults, so a
     * "portrait" pair replaces the default 40x60 image. An odd-length more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> report(List<String> lines, Object... more) {
        Map<String, Object> arguments = new HashMap<>(Map.of("lines", lines, "portrait", png(40, 60)));
        for (int i = 0; i < more.length; i += 2) arguments.put((String) more[i], more[i + 1]);
        return arguments;
    }

    /** The number of pages in the PDF that the export wrote. */
    private int pages(Map<String, Object> arguments) throws Exception {
        // ISO_8859_1 maps each byte to exactly one char, so the compressed image streams cannot
        // break the text search that follows.
        String pdf = new String(Files.readAllBytes(new File((String) export("exportHistoryPdf", arguments).value)
                .toPath()), StandardCharsets.ISO_8859_1);
        // With limit -1, trailing empty pieces are kept, so n page dictionaries always give n+1
        // pieces; for example, two pages give 3 pieces, hence 2.
        return pdf.split("/Type /Page /Parent", -1).length - 1;
    }

    @Test
    public void exportsPdfWithChartPage() throws Exception {
        List<String> lines = List.of("OBSERVED SYSTEM ACTIVITY", "Pump ran 3 times",
                "ZONE ACTIVITY & FAULTS", "Zone 1 dry", "READING THIS SUMMARY", "Saved runtime only");
        Map<String, Object> arguments = report(lines, "logo", png(400, 100), "headerImage", png(624, 300),
                "dryverImage", png(300, 200), "zoneSeconds", List.of(3600.0, 1800.0),
                "runPeriods", List.of(Map.of("start", "2026-12-01", "end", "2026-12-02", "seconds", 5400)));
        Reply reply = export("exportHistoryPdf", arguments);
        File file = new File((String) reply.value);
        // The file must sit in a reports folder and carry the fixed prefix, a hex/dash id and the
        // .pdf suffix.
        assertTrue(file.getPath().matches(".*/reports/northwind-captains-log-[-0-9a-f]+\\.pdf"));
        assertArrayEquals("%PDF".getBytes(StandardCharsets.US_ASCII),
                java.util.Arrays.copyOf(Files.readAllBytes(file.toPath()), 4));
        assertEquals(1, pages(arguments));
        arguments.put("charts", true);
        // Setting charts adds exactly one page to the same content.
        assertEquals(2, pages(arguments));
    }

    @Test
    public void rejectsMissingContentAndUndecodablePortrait() throws Exception {
        // Leaving out the portrait (here) or the lines (next line) is reported as invalid_report.
        assertEquals("invalid_report", export("exportHistoryPdf", Map.of("lines", List.of("a"))).code);
        assertEquals("invalid_report", export("exportHistoryDocx", Map.of("portrait", png(4, 4))).code);
        // A portrait that cannot be decoded is answered exactly once, with no value and no error
        // code, and no file is left in the cache's reports folder.
        Reply undecodable = export("exportHistoryPdf", report(List.of("a"), "portrait", new byte[]{1, 2, 3}));
        assertEquals(1, undecodable.answers);
        assertNull(undecodable.value);
        assertNull(undecodable.code);
        String[] written = new File(activity.getCacheDir(), "reports").list();
        // list() gives null when the reports folder was never created, so both outcomes count as
        // nothing written.
        assertTrue(written == null || written.length == 0);
        // A non-numeric zone value fails during the export itself and yields export_failed rather
        // than invalid_report.
        assertEquals("export_failed", export("exportHistoryPdf", report(List.of("a"), "zoneSeconds", List.of("x"))).code);
    }

    @Test
    public void exportsDocxWithLinesAndPicture() throws Exception {
        Reply reply = export("exportHistoryDocx", report(List.of("READING THIS SUMMARY", "Fish & <chips>")));
        assertTrue(((String) reply.value).endsWith(".docx"));
        try (ZipFile zip = new ZipFile((String) reply.value)) {
            String document = new String(zip.getInputStream(zip.getEntry("word/document.xml")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // Heading lines come out as bold runs, while plain lines (next assertion) are unbolded
            // runs with &, < and > escaped.
            assertTrue(document.contains("<w:b/></w:rPr><w:t xml:space=\"preserve\">READING THIS SUMMARY<"));
            assertTrue(document.contains("<w:r><w:t xml:space=\"preserve\">Fish &amp; &lt;chips&gt;<"));
            assertTrue(document.contains("r:embed=\"rId1\""));
            byte[] picture = zip.getInputStream(zip.getEntry("word/media/portrait.png")).readAllBytes();
            // The embedded picture keeps the default portrait's own height of 60.
            assertEquals(60, BitmapFactory.decodeByteArray(picture, 0, picture.length).getHeight());
            assertNotNull(zip.getEntry("[Content_Types].xml"));
        }
    }

    @Test
    public void breaksPagesAtTheBodyAndHeadingLimits() throws Exception {
        // Page 1 rows start at 142 and step 21 up to 635; page 2 from 118 up to 775.
        List<String> rows = new ArrayList<>(Collections.nCopies(57, "Pump ran"));
        // Page 1 holds rows at 142 + 21k up to 635, which allows k = 0..23, so 24 rows; the 25th
        // would sit at 646. Page 2 allows 118 + 21k up to 775, which is 32 rows, so 56 rows fit on
        // two pages and the 57th opens a third.
        assertEquals(1, pages(report(rows.subList(0, 24))));
        assertEquals(2, pages(report(rows.subList(0, 25))));
        assertEquals(2, pages(report(rows.subList(0, 56))));
        assertEquals(3, pages(report(rows)));
        // A heading is not started on page 1 below 603.
        List<String> headed = new ArrayList<>(rows.subList(0, 21));
        headed.add("READING THIS SUMMARY");
        assertEquals(1, pages(report(headed)));
        headed.add(0, "Pump ran");
        assertEquals(2, pages(report(headed)));
    }

    @Test
    public void wrapsRowsAt519PointsOnSpaces() {
        Paint paint = new Paint();
        paint.setTextSize(11);
        String text = "Bilge pump cycled while moored ".repeat(12).trim();
        List<String> rows = MainActivity.wrapText(paint, text);
        assertTrue(rows.size() > 2);
        // Rejoining the rows with single spaces reproduces the text exactly, so rows break only at
        // spaces and no word is dropped.
        assertEquals(text, String.join(" ", rows));
        for (int i = 0; i < rows.size(); i++) {
            assertTrue(paint.measureText(rows.get(i)) <= 519);
            if (i + 1 < rows.size()) {
                String next = rows.get(i + 1).split(" ")[0];
                // Each row is as full as it can be: appending the next word would push it past
                // 519.
                assertTrue(paint.measureText(rows.get(i) + " " + next + " ") > 519);
            }
        }
        // A single word wider than a row is cut into pieces that rejoin with nothing lost.
        String word = "W".repeat(120);
        List<String> pieces = MainActivity.wrapText(paint, word);
        assertTrue(pieces.size() > 1);
        assertEquals(word, String.join("", pieces));
        assertEquals(List.of(), MainActivity.wrapText(paint, ""));
        // An empty string gives no rows, and a newline is treated like a space.
        assertEquals(List.of("a b"), MainActivity.wrapText(paint, "a\nb"));
    }

    @Test
    public void cropsAndScalesWithoutUpscaling() {
        // With cropping on, a 1000x1000 source comes out 375x415 even though 2000 was requested.
        Bitmap cropped = MainActivity.decodeScaledBitmap(2000, true, png(1000, 1000));
        assertEquals(375, cropped.getWidth());
        assertEquals(415, cropped.getHeight());
        // Aspect ratio is kept: 1500 * 624 / 2000 = 468.
        Bitmap scaled = MainActivity.decodeScaledBitmap(624, false, png(2000, 1500));
        assertEquals(624, scaled.getWidth());
        assertEquals(468, scaled.getHeight());
        // A source narrower than the target stays at its own width of 300.
        Bitmap small = MainActivity.decodeScaledBitmap(624, false, png(300, 200));
        assertEquals(300, small.getWidth());
        // Both null input and undecodable bytes give null rather than throwing.
        assertNull(MainActivity.decodeScaledBitmap(624, false, null));
        assertNull(MainActivity.decodeScaledBitmap(624, false, new byte[]{1, 2}));
    }

    @Test
    public void zoneChartNeedsOneToElevenFiniteValues() {
        PdfDocument document = new PdfDocument();
        PageHolder page = new PageHolder();
        // The page is 595x842 points, the A4 size.
        page.value = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, 1).create());
        YCursor y = new YCursor();
        List<Double> eleven = new ArrayList<>(Collections.nCopies(11, 60.0));
        List<Double> twelve = new ArrayList<>(Collections.nCopies(12, 60.0));
        // Both 2 values and the limit of 11 draw the chart, which moves y from 100 to 274, a
        // 174-point advance.
        for (List<Double> values : List.of(List.of(3600.0, 1800.0), eleven)) {
            y.value = 100;
            MainActivity.drawZoneChart(values, page, new Paint(), y);
            assertEquals(274, y.value, 0);
        }
        // Empty input, 12 values, all zeros, a negative value, NaN, and two MAX_VALUE entries
        // whose sum overflows to infinity all skip the chart; y then advances only 24.
        for (List<Double> values : List.of(List.<Double>of(), twelve, List.of(0.0, 0.0),
                List.of(60.0, -1.0), List.of(60.0, Double.NaN), List.of(Double.MAX_VALUE, Double.MAX_VALUE))) {
            y.value = 100;
            MainActivity.drawZoneChart(values, page, new Paint(), y);
            assertEquals(124, y.value, 0);
        }
        // Finishing and closing the page lets PdfDocument release this document's page bitmaps.
        document.finishPage(page.value);
        document.close();
    }
}
