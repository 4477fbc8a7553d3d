// Stand-in for Capacitor's PluginCall (Capacitor is not served here): one call from the WebView,
// its data, and its outcome (resolve or reject), which the host reads once isSettled() is true.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final String methodName;
    private final JSObject data;
    private volatile boolean settled;
    private volatile JSObject result;
    private volatile String errorMessage;
    private volatile String errorCode;

    public PluginCall(String methodName, JSObject data) {
        this.methodName = methodName;
        this.data = data == null ? new JSObject() : data;
    }

    public String getMethodName() {
        return methodName;
    }

    public boolean isSettled() {
        return settled;
    }

    /** The resolved data, or null when the call was rejected or is pending. */
    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Long getLong(String name) {
        Object value = data.opt(name);
        if (value instanceof Long) return (Long) value;
        return value instanceof Integer ? Long.valueOf((Integer) value) : null;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSObject getObject(String name) {
        Object value = data.opt(name);
        if (!(value instanceof JSONObject)) return null;
        try {
            return new JSObject(value.toString());
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /**
     * This only stores the result for the test host to read; Capacitor's own PluginCall sends it
     * to the WebView.
     */
    public void resolve(JSObject data) {
        result = data == null ? new JSObject() : data;
        settled = true;
    }

    public void reject(String message) {
        reject(message, null, null);
    }

    public void reject(String message, String code) {
        reject(message, code, null);
    }

    /**
     * The exception argument is dropped here; Capacitor's PluginCall logs it.
     */
    public void reject(String message, String code, Exception exception) {
        errorMessage = message;
        errorCode = code;
        settled = true;
    }
}
