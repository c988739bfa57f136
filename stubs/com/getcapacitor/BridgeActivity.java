// Stand-in for Capacitor: the activity that creates the registered plugins and passes each call
// from the web pages to a plugin by its name and a @PluginMethod method by its name.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                // Plugins get no bridge and no load() call in this stub; Capacitor hands each
                // plugin a bridge and calls load() once it is registered.
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.context = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), error);
            }
        }
    }

    /** Calls a plugin method; an unknown plugin or method, or one that throws, rejects the call. */
    public void callPlugin(String pluginName, String methodName, PluginCall call) {
        Plugin plugin = plugins.get(pluginName);
        try {
            Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
            if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
                call.reject("Unknown plugin method " + pluginName + "." + methodName);
                return;
            }
            // The method runs on the caller's thread here; Capacitor posts plugin calls to a
            // plugin thread of its own.
            method.invoke(plugin, call);
        } catch (NoSuchMethodException error) {
            call.reject("Unknown plugin method " + pluginName + "." + methodName, error);
        } catch (ReflectiveOperationException error) {
            call.reject(String.valueOf(error.getCause()), error);
        }
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) {
            plugin.handleOnDestroy();
        }
        super.onDestroy();
    }
}
