/*
 * Registers the three native plugins before super.onCreate builds the Capacitor bridge, so web
 * code can call them.
 */
package com.lansara.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(ZebraPrinterPlugin.class);
		registerPlugin(ManualDownloadPlugin.class);
		registerPlugin(AppUpdatePlugin.class);
		super.onCreate(savedInstanceState);
	}
}
