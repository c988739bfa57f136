/*
 * Builds the activity once, optionally giving the shadow WifiManager an address first, then feeds
 * every call line to call, which blocks until the plugin answers or a minute passes, so answers
 * print in file order. MainActivityTest reuses call and setWifiAddress.
 */
package com.lansara.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * The app's start on Robolectric, its Android host: launches MainActivity, passes each line of the
 * file named by -Dcalls, "<Plugin> <method> <JSON options>", through the activity's bridge, prints
 * each answer and then destroys the activity. -Dwifi.ip gives the device a Wi-Fi address.
 * Run as: mvn -q test -Dtest=AppStart -Dcalls=FILE [-Dwifi.ip=127.0.0.1]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String wifiAddress = System.getProperty("wifi.ip");
        if (wifiAddress != null) {
            setWifiAddress(wifiAddress);
        }
        // setup() runs create, start and resume, so BridgeActivity.onCreate has built the plugins
        // before the first line is sent.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // The limit of 3 keeps spaces inside the JSON, as in ZebraPrinter print {zpl: 'a b'};
            // a blank line trims and splits to one empty word and is skipped like any one-word
            // line.
            String[] words = line.trim().split("\\s+", 3);
            if (words.length < 2) {
                continue;
            }
            PluginCall call = call(app.get(), words[0], words[1], words.length > 2 ? words[2] : "{}");
            // Both stay null when await timed out or the plugin resolved with null, and either
            // case prints no answer.
            String answer = call.getResult() != null ? "resolve " + call.getResult()
                : call.getErrorMessage() != null ? "reject " + call.getErrorMessage() : "no answer";
            System.out.println(words[0] + " " + words[1] + " " + answer);
        }
        app.pause().stop().destroy();
    }

    static void setWifiAddress(String address) throws Exception {
        // setConnectionInfo makes the application's WifiManager report this shadow WifiInfo and
        // its address.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    /** Passes one call through the activity's bridge and waits up to a minute for its answer. */
    static PluginCall call(MainActivity activity, String plugin, String method, String options) throws Exception {
        // The await's boolean is dropped, so a call that timed out returns with result and message
        // both null.
        PluginCall call = new PluginCall(new JSObject(options));
        activity.callPlugin(plugin, method, call);
        call.await(1, TimeUnit.MINUTES);
        return call;
    }
}
