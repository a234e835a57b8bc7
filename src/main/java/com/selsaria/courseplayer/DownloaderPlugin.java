/*
 * Downloads a URL into the app's private files directory for the web layer and reports where the
 * file was saved. The HTTP request and file write run on a new background thread, and the call is
 * then resolved with the saved file's absolute path or rejected with the error.
 */
package com.selsaria.courseplayer;

import android.net.Uri;

import com.getcapacitor.*;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.*;
import java.net.*;
import java.nio.file.*;

@CapacitorPlugin(name = "Downloader")
public class DownloaderPlugin extends Plugin {

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("url is required");
            return;
        }
        new Thread(() -> {
            try {
                File file = new File(getContext().getFilesDir(), call.getString("fileName", Uri.parse(url).getLastPathSegment()));
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Integer division groups status codes: 200 to 299 give 2, while 404 gives 4 and
                // is rejected.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                try (var in = connection.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    // A failed copy deletes the partial file, so no truncated download is left
                    // behind.
                    file.delete();
                    throw e;
                }
                call.resolve(new JSObject().put("path", file.getAbsolutePath()));
            } catch (Exception e) {
                call.reject("Download failed: " + e.getMessage(), e);
            }
        }).start();
    }
}
