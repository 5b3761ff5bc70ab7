/*
 * Tests the product viewer from both sides. On MainActivity it checks that openProductViewer
 * validates the model, starts ProductViewerActivity for result with request code 4129, refuses a
 * second open while one is pending, and answers null once the viewer returns. On the viewer it
 * checks the page URL built from the extras, the bundled assets, and that back finishes it.
 * Telemetry via updateProductViewer is answered every time, but it reaches the viewer's WebView
 * only for the matching session and only while the viewer is resumed.
 */
package com.elmevel.arid_bilge_next;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProductViewerTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Starts the viewer directly with session s1 and runs it to resumed, without going through
     * MainActivity.
     */
    private ActivityController<ProductViewerActivity> viewer(String model) {
        return Robolectric.buildActivity(ProductViewerActivity.class,
                new Intent(activity, ProductViewerActivity.class).putExtra("model", model)
                        .putExtra("serial", "NW-7").putExtra("session", "s1").putExtra("gameMode", false)).setup();
    }

    @Test
    public void opensTheViewerForResultAndAnswersWhenItReturns() {
        // An unknown model answers invalid_model and starts nothing.
        assertEquals("invalid_model", Reply.send(activity, "openProductViewer", Map.of("model", "series9")).code);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // gameMode is sent as the string "true". The intent carries false for it, so only a real
        // boolean switches it on.
        Reply reply = Reply.send(activity, "openProductViewer", Map.of("model", "series2x2", "gameMode", "true"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4129, started.requestCode);
        assertEquals(ProductViewerActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("series2x2", started.intent.getStringExtra("model"));
        assertFalse(started.intent.getBooleanExtra("gameMode", true));
        // A missing serial or session is passed on as an empty string.
        assertEquals("", started.intent.getStringExtra("serial"));
        assertEquals("", started.intent.getStringExtra("session"));
        // While the first viewer is pending, another open answers viewer_open.
        assertEquals("viewer_open", Reply.send(activity, "openProductViewer", Map.of("model", "series1")).code);

        // A cancelled return answers the pending call once, with null and no error code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, reply.answers);
        assertNull(reply.value);
        assertNull(reply.code);

        Reply again = Reply.send(activity, "openProductViewer",
                Map.of("model", "series1", "gameMode", true, "serial", "NW-7", "session", "s1"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("gameMode", false));
        assertEquals("NW-7", intent.getStringExtra("serial"));
        assertEquals("s1", intent.getStringExtra("session"));
        // The reopened viewer keeps its call unanswered until it returns.
        assertEquals(0, again.answers);
    }

    @Test
    public void viewerShowsItsModelPageFromTheAssetsAndBackClosesIt() throws Exception {
        ActivityController<ProductViewerActivity> controller = viewer("series2x3");
        ProductViewerActivity viewer = controller.get();
        // onCreate records the newest viewer in current, which MainActivity reads to send
        // telemetry.
        assertSame(viewer, ProductViewerActivity.current.get());
        assertTrue(viewer.active);
        // Uri.encode leaves letters, digits and '-' unchanged, so the extras appear in the URL as
        // given.
        assertEquals("file:///android_asset/product_viewer.html?model=series2x3&serial=NW-7&gameMode=false",
                shadowOf(viewer.webView).getLastLoadedUrl());
        try (InputStream page = viewer.getAssets().open("product_viewer.html");
             InputStream art = viewer.getAssets().open("series2x3.png")) {
            // The page must define window.updateProductTelemetry, the function that the evaluated
            // telemetry script calls.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("window.updateProductTelemetry ="));
            assertNotNull(BitmapFactory.decodeStream(art));
        }
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void telemetryReachesOnlyTheActiveViewerOfItsSession() {
        ActivityController<ProductViewerActivity> controller = viewer("series1");
        ProductViewerActivity viewer = controller.get();
        Reply reply = Reply.send(activity, "updateProductViewer", Map.of("session", "s1", "state", Map.of("pump", "on")));
        assertEquals(1, reply.answers);
        assertNull(reply.value);
        // The state is sent as JSON. The call is guarded so that a page without the function
        // ignores it.
        String delivered = "window.updateProductTelemetry && window.updateProductTelemetry({\"pump\":\"on\"})";
        assertEquals(delivered, shadowOf(viewer.webView).getLastEvaluatedJavascript());

        Map<String, Object> off = Map.of("pump", "off");
        // A different session is answered but not delivered. The check at the end shows that no
        // later script replaced the first one.
        assertEquals(1, Reply.send(activity, "updateProductViewer", Map.of("session", "s2", "state", off)).answers);
        // A call without state is also answered without delivery.
        assertEquals(1, Reply.send(activity, "updateProductViewer", Map.of("session", "s1")).answers);
        // Pausing clears active, so telemetry for the right session is answered but not delivered
        // either.
        controller.pause();
        assertFalse(viewer.active);
        assertEquals(1, Reply.send(activity, "updateProductViewer", Map.of("session", "s1", "state", off)).answers);
        assertEquals(delivered, shadowOf(viewer.webView).getLastEvaluatedJavascript());
    }
}
