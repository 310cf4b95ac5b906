// Stand-in for the Flutter engine's PluginRegistry (the engine is not served): only the listener
// of new intents.
package io.flutter.plugin.common;

import android.content.Intent;

/**
 * The engine's interface also declares other listener types.
 */
public interface PluginRegistry {
    interface NewIntentListener {
        /** Returns true when the intent is handled, which stops it reaching other listeners. */
        boolean onNewIntent(Intent intent);
    }
}
