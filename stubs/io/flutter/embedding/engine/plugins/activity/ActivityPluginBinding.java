// Stand-in for the Flutter engine's ActivityPluginBinding (the engine is not served), over a real
// activity: its Lifecycle is the activity's own, and each new intent that the activity receives
// goes to the listeners added here, until one handles it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import androidx.activity.ComponentActivity;
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

/**
 * The engine's binding also lets listeners be removed and takes permission and activity-result
 * listeners; here a listener stays for the binding's life.
 */
public class ActivityPluginBinding {
    private final ComponentActivity activity;
    private final List<PluginRegistry.NewIntentListener> newIntentListeners = new ArrayList<>();

    public ActivityPluginBinding(ComponentActivity activity) {
        this.activity = activity;
        activity.addOnNewIntentListener(this::onNewIntent);
    }

    public Activity getActivity() {
        return activity;
    }

    /** An opaque reference, as plugins get it: a HiddenLifecycleReference. */
    public Object getLifecycle() {
        return new HiddenLifecycleReference(activity.getLifecycle());
    }

    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    private void onNewIntent(Intent intent) {
        for (PluginRegistry.NewIntentListener listener : newIntentListeners) {
            if (listener.onNewIntent(intent)) {
                return;
            }
        }
    }
}
