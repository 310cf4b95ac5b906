// Stand-in for the Flutter engine's HiddenLifecycleReference (the engine is not served): wraps the
// attached activity's Lifecycle.
package io.flutter.embedding.engine.plugins.lifecycle;

import androidx.lifecycle.Lifecycle;

public final class HiddenLifecycleReference {
    private final Lifecycle lifecycle;

    public HiddenLifecycleReference(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
