/*
 * Downloads one of a fixed set of PDF manuals into the public Downloads directory through
 * Android's DownloadManager. downloadManual requires the file name to be in MANUALS and the URL to
 * point exactly at that file under /downloads/ on HOST. It then queues the download under a
 * timestamped name and returns the download id, the stored name and the directory.
 */
package com.lansara.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@CapacitorPlugin(name = "ManualDownload")
public class ManualDownloadPlugin extends Plugin {

    private static final String HOST = "files.example";
    /**
     * Allow-list of manual names; the lookup is exact and case-sensitive, so a differently cased
     * name or one with a path segment is rejected.
     */
    private static final Set<String> MANUALS = new HashSet<>(Arrays.asList(
        "manual-auditor.pdf",
        "manual-calidad.pdf",
        "manual-cliente.pdf"
    ));

    @PluginMethod
    public void downloadManual(PluginCall call) {
        String url = call.getString("url");
        String filename = call.getString("filename");

        // The null checks run first so neither the set lookup nor the URL check sees null, and the
        // allow-list check precedes the URL check so the expected path is only ever built from a
        // listed name.
        if (url == null || filename == null || !MANUALS.contains(filename) || !isAllowedManualUrl(url, filename)) {
            call.reject("El enlace del manual no es válido.");
            return;
        }

        DownloadManager downloadManager = (DownloadManager) getContext()
            .getApplicationContext()
            .getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            call.reject("No está disponible el servicio de descargas de Android.");
            return;
        }

        try {
            // The timestamp keeps repeated downloads from overwriting each other:
            // manual-auditor.pdf at time 1234 becomes LansaRa-manual-auditor-1234.pdf.
            String storedFilename = "LansaRa-" + filename.replace(".pdf", "") + "-" + System.currentTimeMillis() + ".pdf";
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("Manual LansaRa")
                .setDescription("Descargando " + filename)
                .setMimeType("application/pdf")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, storedFilename);

            long downloadId = downloadManager.enqueue(request);
            JSObject result = new JSObject();
            result.put("downloadId", downloadId);
            result.put("filename", storedFilename);
            // Only the directory name is reported; the saved file is that directory plus the
            // stored filename.
            result.put("destination", Environment.DIRECTORY_DOWNLOADS);
            call.resolve(result);
        } catch (IllegalArgumentException | SecurityException error) {
            call.reject("No se pudo iniciar la descarga del manual: " + error.getMessage(), error);
        }
    }

    /**
     * Applies the same exact-match rules as the update URL check, with the expected path built
     * from the already validated filename; the final test also requires the raw string itself to
     * begin with the https prefix.
     */
    private boolean isAllowedManualUrl(String url, String filename) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
            && HOST.equalsIgnoreCase(uri.getHost())
            && uri.getPort() == -1
            && uri.getUserInfo() == null
            && uri.getQuery() == null
            && uri.getFragment() == null
            && ("/downloads/" + filename).equals(uri.getPath())
            && URLUtil.isHttpsUrl(url);
    }
}
