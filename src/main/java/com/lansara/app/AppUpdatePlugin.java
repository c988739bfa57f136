/*
 * Exposes two bridge calls for self-updating the app: one reports the installed version code and
 * name, and the other queues a newer APK download through Android's DownloadManager.
 * downloadUpdate accepts a request only when the version code is positive and higher than the
 * installed one, and the URL matches HOST and APK_PATH exactly in isAllowedApkUrl. Every failure
 * path rejects the call with a user-facing message and then returns or ends, so a call is never
 * both resolved and rejected.
 */
package com.lansara.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    /**
     * HOST and APK_PATH together describe the single APK location that updates may be downloaded
     * from.
     */
    private static final String HOST = "files.example";
    private static final String APK_PATH = "/downloads/upper-audit.apk";

    @PluginMethod
    public void getInstalledVersion(PluginCall call) {
        try {
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(
                getContext().getPackageName(),
                0
            );
            // On API 28 and later the full 64-bit version code is read; older releases only have
            // the int field, which is widened to long.
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;

            JSObject result = new JSObject();
            result.put("versionCode", versionCode);
            result.put("versionName", packageInfo.versionName);
            call.resolve(result);
        } catch (PackageManager.NameNotFoundException error) {
            call.reject("No se pudo leer la versión instalada de LansaRa.", error);
        }
    }

    @PluginMethod
    public void downloadUpdate(PluginCall call) {
        String url = call.getString("url");
        Long versionCode = call.getLong("versionCode");

        // A missing, zero or negative versionCode is rejected before any URL parsing; a null url
        // is handled inside isAllowedApkUrl.
        if (versionCode == null || versionCode <= 0 || !isAllowedApkUrl(url)) {
            call.reject("El enlace de actualización no es válido.");
            return;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException error) {
            call.reject("No se pudo verificar la versión instalada.", error);
            return;
        }
        long installedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? packageInfo.getLongVersionCode()
            : packageInfo.versionCode;
        // Only strictly newer builds are downloaded: with 12 installed, a request for 11 or 12 is
        // rejected and 13 proceeds.
        if (versionCode <= installedVersion) {
            call.reject("Esta aplicación ya tiene la versión actual.");
            return;
        }

        DownloadManager downloadManager = (DownloadManager) getContext()
            .getApplicationContext()
            .getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            call.reject("No está disponible el servicio de descargas de Android.");
            return;
        }

        // Either caught exception type from building or queueing the request becomes a rejection
        // that carries the exception message.
        try {
            // The target file name carries the requested version, so version 13 is saved as
            // LansaRa-update-13.apk in the public Downloads directory.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setTitle("Actualización de LansaRa")
                .setDescription("Descargando la versión " + versionCode)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "LansaRa-update-" + versionCode + ".apk");

            // enqueue returns an id at once while the system service carries out the transfer, so
            // resolving here means only that the download was queued.
            long downloadId = downloadManager.enqueue(request);
            JSObject result = new JSObject();
            result.put("downloadId", downloadId);
            result.put("versionCode", versionCode);
            call.resolve(result);
        } catch (IllegalArgumentException | SecurityException error) {
            call.reject("No se pudo iniciar la descarga de la actualización: " + error.getMessage(), error);
        }
    }

    /**
     * getPort is -1 only when no port is written, so an explicit ":443" fails, as does any query
     * or fragment; the host compares ignoring case, while the path must equal APK_PATH case for
     * case.
     */
    private boolean isAllowedApkUrl(String url) {
        if (url == null) {
            return false;
        }

        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
            && HOST.equalsIgnoreCase(uri.getHost())
            && uri.getPort() == -1
            && uri.getUserInfo() == null
            && uri.getQuery() == null
            && uri.getFragment() == null
            && APK_PATH.equals(uri.getPath());
    }
}
