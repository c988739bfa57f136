/*
 * Checks the three plugins as web pages reach them. launch gives every test a fresh MainActivity,
 * and call sends one plugin call through its bridge and waits for the answer. Each test reads that
 * answer together with what the plugin left behind: requests in Robolectric's shadow
 * DownloadManager, or bytes read on a real loopback socket that listen and printer open before the
 * print call so the plugin has somewhere to connect.
 */
package com.lansara.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Each job called by plugin and method name through MainActivity's bridge, as the web pages do. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The one update link that is accepted:
     * downloadUpdateRejectsInstalledOrMissingVersionAndAnyOtherUrl changes its scheme, host, port,
     * user part, query, fragment, file name and letter case in turn and expects each change to be
     * rejected.
     */
    private static final String APK_URL = "https://files.example/downloads/upper-audit.apk";
    /**
     * The accented í and Ñ take two bytes each in UTF-8, so the byte comparison in
     * printWritesZplBytesToPrinter fails if the plugin writes them in a one-byte charset.
     */
    private static final String ZPL = "^XA^FO50,50^FDAuditoría Ñ^FS^XZ";

    /**
     * Built anew by launch before every test; only destroyingActivityInterruptsRunningPrint
     * destroys it.
     */
    private ActivityController<MainActivity> app;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Shares AppStart.call, so a call that gets no answer comes back after a minute with both
     * result and message null, and the assertions on it then fail.
     */
    private PluginCall call(String plugin, String method, String options) throws Exception {
        return AppStart.call(app.get(), plugin, method, options);
    }

    /**
     * An unanswered call fails here too, since its null message never equals the expected text.
     */
    private static void assertRejected(String message, PluginCall call) {
        assertNull(call.getResult());
        assertEquals(message, call.getErrorMessage());
    }

    /**
     * The shadow records every request the plugin enqueues; tests read the count and fetch one
     * request by the downloadId taken from the answer.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) app.get().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * Tests check only the end of this path, the Download folder and the file name.
     */
    private static String savedPath(DownloadManager.Request request) {
        return shadowOf(request).getDestination().getPath();
    }

    /** A printer on the socket: the bytes of one job, read to the end. */
    private static CompletableFuture<byte[]> printer(ServerSocket server) {
        // Accepts one connection, reads until the plugin ends it, and completes with every byte;
        // the try block also closes the server socket, freeing the port. The work runs on a new
        // thread of its own rather than the common pool, and the checked exception is wrapped
        // because the supplier cannot throw it.
        return CompletableFuture.supplyAsync(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept(); InputStream in = socket.getInputStream()) {
                return in.readAllBytes();
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }, task -> new Thread(task).start());
    }

    private static ServerSocket listen(String address, int port) throws Exception {
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(address, port));
        return server;
    }

    @Test
    public void startAnswersInstalledVersionFromManifest() throws Exception {
        // 12 is the installed code that downloadUpdate compares with: other tests get 13 queued
        // and 12 rejected.
        JSObject result = call("AppUpdate", "getInstalledVersion", "{}").getResult();

        assertEquals(12, result.getLong("versionCode"));
        assertEquals("1.12.0", result.getString("versionName"));
    }

    @Test
    public void downloadUpdateQueuesNewerApk() throws Exception {
        // versionCode 13 is above the installed 12, so one request is queued and the saved file
        // name carries 13.
        JSObject result = call("AppUpdate", "downloadUpdate", "{url: '" + APK_URL + "', versionCode: 13}").getResult();

        assertEquals(1, downloads().getRequestCount());
        DownloadManager.Request request = downloads().getRequest(result.getLong("downloadId"));
        assertEquals(APK_URL, shadowOf(request).getUri().toString());
        assertTrue(savedPath(request).endsWith("/Download/LansaRa-update-13.apk"));
        assertEquals(13, result.getLong("versionCode"));
    }

    @Test
    public void downloadManualQueuesListedManualUnderGeneratedName() throws Exception {
        // The answer's filename is generated as LansaRa-, the given name without .pdf, a dash and
        // digits, so only its shape is matched.
        JSObject result = call("ManualDownload", "downloadManual",
            "{url: 'https://files.example/downloads/manual-calidad.pdf', filename: 'manual-calidad.pdf'}").getResult();

        String filename = result.getString("filename");
        assertTrue(filename, filename.matches("LansaRa-manual-calidad-\\d+\\.pdf"));
        assertEquals(1, downloads().getRequestCount());
        assertTrue(savedPath(downloads().getRequest(result.getLong("downloadId"))).endsWith("/Download/" + filename));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, result.getString("destination"));
    }

    @Test
    public void discoverFindsPrinterListeningInWifiSubnet() throws Exception {
        AppStart.setWifiAddress("127.0.0.1");
        try (ServerSocket ignored = listen("127.0.0.7", 9100)) {
            String printers = call("ZebraPrinter", "discover", "{}").getResult().getJSONArray("printers").toString();

            assertTrue(printers, printers.contains("{\"name\":\"Zebra (127.0.0.7)\",\"address\":\"127.0.0.7\",\"port\":9100,\"type\":\"wifi\"}"));
        }
    }

    @Test
    public void printWritesZplBytesToPrinter() throws Exception {
        // Port 0 gives a free port, and the printer waits on it before the call because the call
        // blocks until print answers.
        ServerSocket server = listen("127.0.0.1", 0);
        CompletableFuture<byte[]> received = printer(server);

        JSObject result = call("ZebraPrinter", "print",
            "{address: '127.0.0.1', port: " + server.getLocalPort() + ", zpl: '" + ZPL + "'}").getResult();

        // Five seconds bounds the wait for the printer thread, which finishes only once the plugin
        // ends its connection.
        assertArrayEquals(ZPL.getBytes(StandardCharsets.UTF_8), received.get(5, TimeUnit.SECONDS));
        assertTrue(result.getBoolean("printed"));
        assertEquals("127.0.0.1", result.getString("address"));
    }

    @Test
    public void destroyingActivityInterruptsRunningPrint() throws Exception {
        ServerSocket server = listen("127.0.0.1", 0);
        CompletableFuture<byte[]> received = printer(server);
        // callPlugin is used directly rather than AppStart.call, since this print's answer is
        // expected only after the destroy and call would sit waiting for it.
        PluginCall call = new PluginCall(new JSObject("{address: '127.0.0.1', port: " + server.getLocalPort() + ", zpl: '^XA^XZ'}"));
        app.get().callPlugin("ZebraPrinter", "print", call);
        // Once the bytes arrive the print is under way; because only the first answer counts, the
        // message expected after the destroy also shows the print had not resolved before it.
        received.get(5, TimeUnit.SECONDS);

        app.pause().stop().destroy();

        // await is true only if some answer came within five seconds after the destroy.
        assertTrue(call.await(5, TimeUnit.SECONDS));
        assertEquals("La impresión Wi-Fi fue interrumpida.", call.getErrorMessage());
    }

    @Test
    public void downloadUpdateRejectsInstalledOrMissingVersionAndAnyOtherUrl() throws Exception {
        // versionCode 12 equals the installed one and gets its own message; a missing versionCode
        // is rejected as an invalid link.
        assertRejected("Esta aplicación ya tiene la versión actual.",
            call("AppUpdate", "downloadUpdate", "{url: '" + APK_URL + "', versionCode: 12}"));
        String invalid = "El enlace de actualización no es válido.";
        assertRejected(invalid, call("AppUpdate", "downloadUpdate", "{url: '" + APK_URL + "'}"));
        // Each link differs from APK_URL in one part only and is sent with versionCode 13, so only
        // the link can cause the rejection.
        String[] urls = {
            "http://files.example/downloads/upper-audit.apk",
            "https://other.example/downloads/upper-audit.apk",
            "https://files.example:443/downloads/upper-audit.apk",
            "https://user@files.example/downloads/upper-audit.apk",
            APK_URL + "?v=13",
            APK_URL + "#v13",
            "https://files.example/downloads/other.apk",
            "https://files.example/downloads/Upper-Audit.apk",
        };
        for (String url : urls) {
            assertRejected(invalid, call("AppUpdate", "downloadUpdate", "{url: '" + url + "', versionCode: 13}"));
        }
        // None of the rejected calls may leave a request queued.
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void downloadManualRejectsUnlistedManualAndUrlOfAnotherManual() throws Exception {
        String invalid = "El enlace del manual no es válido.";
        // First an unlisted manual, then a link sent under another file name; both fail with the
        // link message and queue nothing.
        assertRejected(invalid, call("ManualDownload", "downloadManual",
            "{url: 'https://files.example/downloads/manual-otro.pdf', filename: 'manual-otro.pdf'}"));
        assertRejected(invalid, call("ManualDownload", "downloadManual",
            "{url: 'https://files.example/downloads/manual-cliente.pdf', filename: 'manual-auditor.pdf'}"));
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void printNeedsAddressAndZplDefaultsToPort9100AndRejectsUnreachablePrinter() throws Exception {
        String required = "La impresora y el contenido ZPL son obligatorios.";
        // A blank address counts as missing, as does an empty zpl.
        assertRejected(required, call("ZebraPrinter", "print", "{address: ' ', zpl: '^XA^XZ'}"));
        assertRejected(required, call("ZebraPrinter", "print", "{address: '127.0.0.1', zpl: ''}"));

        CompletableFuture<byte[]> received = printer(listen("127.0.0.8", 9100));
        assertTrue(call("ZebraPrinter", "print", "{address: '127.0.0.8', zpl: '^XA^XZ'}").getResult().getBoolean("printed"));
        assertArrayEquals("^XA^XZ".getBytes(StandardCharsets.UTF_8), received.get(5, TimeUnit.SECONDS));

        // Binding and then closing leaves a port where nobody listens, so the connection fails and
        // the message is the fixed prefix followed by details.
        ServerSocket closed = listen("127.0.0.1", 0);
        closed.close();
        String unreachable = call("ZebraPrinter", "print",
            "{address: '127.0.0.1', port: " + closed.getLocalPort() + ", zpl: '^XA^XZ'}").getErrorMessage();
        assertTrue(unreachable, unreachable.startsWith("No se pudo imprimir en la Zebra (Wi-Fi): "));
    }

    @Test
    public void discoverRejectsWithoutWifiAddress() throws Exception {
        // Robolectric starts each test with a fresh application, so no address set by another test
        // reaches this discover.
        assertRejected("No se pudo obtener la red Wi-Fi actual.", call("ZebraPrinter", "discover", "{}"));
    }
}
