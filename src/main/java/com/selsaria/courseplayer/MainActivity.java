/*
 * Hosts the Capacitor web app with a downloader plugin and styles the window with a light status
 * bar and no autofill. On devices in television UI mode it marks each page as TV through an
 * injected JavaScript flag, and sends Menu key presses to a page-defined handler.
 */
package com.selsaria.courseplayer;

import android.app.UiModeManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
  		// Registered before super.onCreate, where the bridge that loads plugins is built.
  		registerPlugin(DownloaderPlugin.class);
        super.onCreate(savedInstanceState);
        if (isTelevision()) {
            // Injecting at both page start and page load sets the flag early and again once the
            // page has loaded.
            getBridge().addWebViewListener(new WebViewListener() {
                @Override
                public void onPageStarted(WebView webView) {
                    injectTvFlag(webView);
                }

                @Override
                public void onPageLoaded(WebView webView) {
                    injectTvFlag(webView);
                }

            });
        }
        getWindow().setStatusBarColor(Color.rgb(246, 246, 241));
        // ORing keeps the existing UI flags while switching status bar icons to dark for the light
        // background.
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only Menu key-down on a TV is intercepted, so key-up and other keys reach the default
        // handling.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN && isTelevision()) {
            try {
                WebView webView = getBridge() != null ? getBridge().getWebView() : null;
                if (webView != null) {
                    // The && guard makes this a no-op when the page has not defined the handler.
                    webView.evaluateJavascript("window.__TVMenuKey && window.__TVMenuKey()", null);
                }
            } catch (Exception ignored) {}
            // The press is consumed even if the script call threw.
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private boolean isTelevision() {
        try {
            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            // A missing service or any exception counts as not a TV.
            return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        } catch (Exception e) {
            return false;
        }
    }

    private void injectTvFlag(WebView webView) {
        if (webView == null) return;
        // The localStorage write is in its own try so a storage error does not stop the rest of
        // the script.
        webView.evaluateJavascript("window.__IS_TV__=true;try{localStorage.setItem('forceTv','1')}catch(e){}", null);
    }
}
