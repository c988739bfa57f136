// Stand-in for Capacitor: the base of a plugin, created by BridgeActivity with the activity as its
// context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

    /**
     * Set directly here; Capacitor's Plugin takes its context from its bridge.
     */
    Context context;

    public Context getContext() {
        return context;
    }

    /** Runs when the activity that holds the plugin is destroyed. */
    protected void handleOnDestroy() {
    }
}
