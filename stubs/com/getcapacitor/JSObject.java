// Stand-in for Capacitor's JSObject (Capacitor is not served here): the JSON object passed to and from the WebView.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }
}
