/*
 * Builds the app's only screen: a JavaScript-enabled WebView showing the bundled index.html, with
 * the bridge exposed to page scripts as D54Kasa.
 */
package com.talreto.kasa;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the vault page in a WebView with the D54KasaBridge registered for it.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge is registered before loadUrl so that it is already present when the page
        // first loads.
        webView.addJavascriptInterface(new D54KasaBridge(this, webView), "D54Kasa");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }
}
