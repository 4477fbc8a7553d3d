// Stand-in for Capacitor's Plugin base class (Capacitor is not served here). The host creates the
// plugin, gives it its context with setContext, calls load(), and hears its events through addEventListener.
package com.getcapacitor;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
    /** Hears every event the plugin sends to the WebView. */
    public interface EventListener {
        void onEvent(String eventName, JSObject data);
    }

    private Context context;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    public void notifyListeners(String eventName, JSObject data) {
        for (EventListener listener : listeners) listener.onEvent(eventName, data);
    }
}
