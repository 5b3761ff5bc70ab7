package com.elmevel.arid_bilge_next;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

/**
 * Shows the product artwork of the model it is started with, from the page
 * assets/product_viewer.html, and takes live telemetry through
 * window.updateProductTelemetry while it is active. Back closes it, and MainActivity then answers
 * the openProductViewer call.
 */
public final class ProductViewerActivity extends Activity {
    /** The viewer created last; MainActivity sends telemetry to it. */
    public static WeakReference<ProductViewerActivity> current = new WeakReference<>(null);
    /** True while the viewer is resumed. */
    public boolean active;
    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        Intent intent = getIntent();
        webView.loadUrl("file:///android_asset/product_viewer.html"
                + "?model=" + Uri.encode(intent.getStringExtra("model"))
                + "&serial=" + Uri.encode(intent.getStringExtra("serial"))
                + "&gameMode=" + intent.getBooleanExtra("gameMode", false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }
}
