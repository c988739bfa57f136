// Stand-in for Capacitor: the JSON array type that plugins answer with.
package com.getcapacitor;

import org.json.JSONArray;

/**
 * Only an empty constructor here, unlike Capacitor's JSArray.
 */
public class JSArray extends JSONArray {
}
