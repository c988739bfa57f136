/*
 * Finds and prints to network printers that accept raw TCP connections on port 9100. discover
 * takes the first three octets of the device's Wi-Fi IPv4 address and probes hosts 1 to 254 on
 * that prefix. print writes the zpl string as UTF-8 to one address. Both do their network work on
 * a shared cached thread pool, using sockets bound to a Wi-Fi network when one is found, so
 * traffic takes Wi-Fi even when another network is the default.
 */
package com.lansara.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ZebraPrinter")
public class ZebraPrinterPlugin extends Plugin {

    private static final int ZPL_PORT = 9100;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts running tasks; a print that is sleeping at that moment rejects
        // with the interrupted message.
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    @PluginMethod
    public void discover(PluginCall call) {
        executor.execute(() -> {
            String networkPrefix = getNetworkPrefix();
            if (networkPrefix == null) {
                call.reject("No se pudo obtener la red Wi-Fi actual.");
                return;
            }

            JSArray printers = new JSArray();
            // Probes run one after another, and a silent host can take up to 150 ms, so a scan in
            // which all 254 hosts time out takes about 38 seconds before resolving.
            for (int host = 1; host <= 254; host++) {
                String address = networkPrefix + host;
                if (isOpen(address, ZPL_PORT)) {
                    JSObject printer = new JSObject();
                    printer.put("name", "Zebra (" + address + ")");
                    printer.put("address", address);
                    printer.put("port", ZPL_PORT);
                    printer.put("type", "wifi");
                    printers.put(printer);
                }
            }

            JSObject result = new JSObject();
            result.put("printers", printers);
            call.resolve(result);
        });
    }

    @PluginMethod
    public void print(PluginCall call) {
        String address = call.getString("address");
        String zpl = call.getString("zpl");
        int port = call.getInt("port", ZPL_PORT);

        // zpl is not trimmed, so whitespace-only content is still sent; only an empty string is
        // rejected.
        if (address == null || address.trim().isEmpty() || zpl == null || zpl.isEmpty()) {
            call.reject("La impresora y el contenido ZPL son obligatorios.");
            return;
        }

        executor.execute(() -> {
            try (Socket socket = createWifiBoundSocket()) {
                socket.setTcpNoDelay(true);
                socket.connect(new InetSocketAddress(address, port), 4000);
                socket.getOutputStream().write(zpl.getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
                // shutdownOutput signals end of stream after the data; a failure here is ignored
                // because the bytes were already written and flushed.
                try {
                    socket.shutdownOutput();
                } catch (IOException ignored) {
                }
                // The 400 ms pause keeps the connection open briefly after sending, before the
                // socket closes and success is reported.
                Thread.sleep(400);

                JSObject result = new JSObject();
                result.put("printed", true);
                result.put("address", address);
                call.resolve(result);
            } catch (IOException error) {
                call.reject("No se pudo imprimir en la Zebra (Wi-Fi): " + error.getMessage(), error);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                call.reject("La impresión Wi-Fi fue interrumpida.", error);
            }
        });
    }

    private Socket createWifiBoundSocket() throws IOException {
        Network wifiNetwork = getWifiNetwork();
        // Without a Wi-Fi network a plain socket is returned, which follows the device's default
        // route.
        return wifiNetwork == null ? new Socket() : wifiNetwork.getSocketFactory().createSocket();
    }

    private Network getWifiNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
            .getApplicationContext()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return null;

        try {
            // The first network with Wi-Fi transport is returned; networks with null capabilities
            // are skipped.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return network;
                }
            }
        } catch (SecurityException ignored) {
            // Sin permiso para inspeccionar las redes se usa un socket sin enlazar.
        }
        return null;
    }

    private String getNetworkPrefix() {
        WifiManager wifiManager = (WifiManager) getContext()
            .getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return null;

        WifiInfo info = wifiManager.getConnectionInfo();
        int ipAddress = info.getIpAddress();
        // An address of zero is treated as no Wi-Fi connection, which makes discover reject.
        if (ipAddress == 0) return null;

        // getIpAddress keeps the first octet in the lowest byte, so shifting by 0, 8 and 16 and
        // masking with 0xff yields the first three octets in order; the trailing dot lets discover
        // append the host number.
        return (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "." + ((ipAddress >> 16) & 0xff) + ".";
    }

    private boolean isOpen(String address, int port) {
        try (Socket socket = createWifiBoundSocket()) {
            // For a numeric address, getByName parses the string without a name lookup; any
            // IOException, whether a refusal, a timeout or a failure to create the socket, counts
            // as closed.
            socket.connect(new InetSocketAddress(InetAddress.getByName(address), port), 150);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
