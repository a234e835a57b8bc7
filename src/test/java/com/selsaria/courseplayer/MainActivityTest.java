/*
 * Robolectric tests that boot MainActivity in a chosen UI mode and check the result through the
 * Capacitor bridge. The checks cover plugin registration, the URL the WebView loads, window
 * styling, the script injected on TV, and menu-key forwarding. A final test runs real downloads
 * against a local HTTP server.
 */
package com.selsaria.courseplayer;

import static android.content.res.Configuration.*;
import static android.view.KeyEvent.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.pm.PackageInfo;
import android.view.KeyEvent;
import android.webkit.WebView;
import com.getcapacitor.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The WebView package, UI mode type and decor flags are all set before setup() runs the
     * activity lifecycle, so anything MainActivity reads while being created sees them.
     */
    static MainActivity start(int uiModeType) {
        var webView = new PackageInfo();
        webView.versionName = "120";
        ShadowWebView.setCurrentWebViewPackage(webView);
        var controller = Robolectric.buildActivity(MainActivity.class);
        shadowOf(controller.get().getSystemService(UiModeManager.class)).setCurrentModeType(uiModeType);
        // Setting this flag in advance lets windowStyle check that the light status bar flag is
        // added alongside it and does not replace it.
        controller.get().getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE);
        return controller.setup().get();
    }

    @Test
    public void startLoadsWebAppWithDownloader() {
        Bridge bridge = start(UI_MODE_TYPE_NORMAL).getBridge();
        assertTrue(bridge.getPlugin("Downloader").getInstance() instanceof DownloaderPlugin);
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void windowStyle() {
        var window = start(UI_MODE_TYPE_NORMAL).getWindow();
        assertEquals(0xFFF6F6F1, window.getStatusBarColor());
        assertEquals(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, window.getDecorView().getSystemUiVisibility());
        assertEquals(IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, window.getDecorView().getImportantForAutofill());
    }

    @Test
    public void tvFlagAtPageStartAndLoad() {
        var activity = start(UI_MODE_TYPE_TELEVISION);
        // getProgress is forced to 100, so the page looks fully loaded when the client callbacks
        // inspect it.
        WebView page = new WebView(activity) {
            @Override
            public int getProgress() { return 100; }
        };
        var client = shadowOf(activity.getBridge().getWebView()).getWebViewClient();
        client.onPageStarted(page, "", null);
        String started = shadowOf(page).getLastEvaluatedJavascript();
        // Evaluating an empty script clears the last recorded script, so the second match can only
        // come from onPageFinished.
        page.evaluateJavascript("", null);
        client.onPageFinished(page, "");
        // The pattern requires the TV flag statement twice, once from each callback.
        assertTrue((started + shadowOf(page).getLastEvaluatedJavascript()).matches("(window.__IS_TV__=true;.*){2}"));
    }

    @Test
    public void menuKeyDownOnTv() {
        var activity = start(UI_MODE_TYPE_TELEVISION);
        // The key-up event is expected to go unhandled, and only key down is consumed and
        // forwarded to the page's menu hook.
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_MENU)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_MENU)));
        assertEquals("window.__TVMenuKey && window.__TVMenuKey()", shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript());
    }

    @Test
    public void downloaderSavesEachFile() throws Exception {
        // Port 0 lets the system pick a free port. The handler echoes the request path as the
        // body, so each file's content shows which URL it came from.
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(exchange.getRequestURI().getPath().getBytes());
            exchange.close();
        });
        server.start();
        Bridge bridge = start(UI_MODE_TYPE_NORMAL).getBridge();
        for (String path : new String[] {"/intro.mp4", "/notes.txt"}) {
            var saved = new CompletableFuture<String>();
            var options = new JSObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + path);
            // Overriding resolve captures the returned path in a future, because the download
            // completes on another thread.
            bridge.callPluginMethod("Downloader", "download", new PluginCall(null, "Downloader", "1", "download", options) {
                @Override
                public void resolve(JSObject data) { saved.complete(data.getString("path")); }
            });
            // The expected file is the URL path under the files directory, e.g. /notes.txt becomes
            // filesDir/notes.txt. The wait is capped at 9 seconds.
            assertEquals(new File(bridge.getContext().getFilesDir(), path).getPath(), saved.get(9, TimeUnit.SECONDS));
            assertEquals(path, Files.readString(Path.of(saved.get())));
        }
    }
}
