// Stand-in for the Flutter engine's own messenger (the engine is not served), with the two things
// Dart does: call a method on a channel and get its reply, and listen to what the platform sends
// on a channel (invokeMethod calls and events).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartMessenger implements BinaryMessenger {
    public interface Listener {
        void onMessage(Object message);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, List<Listener>> listeners = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, Object message) {
        for (Listener listener : listeners.getOrDefault(channel, List.of())) {
            listener.onMessage(message);
        }
    }

    /**
     * Dart's call: hands it to the handler registered on channel, which answers through reply. With
     * no handler the call is not implemented; an exception in the handler becomes an error reply.
     */
    public void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            // The engine's error reply carries the exception's message, with the stack trace as
            // details; here the message is toString() and the details are null.
            reply.error("error", e.toString(), null);
        }
    }

    /** Dart's listener of what the platform sends on channel. */
    public void listen(String channel, Listener listener) {
        listeners.computeIfAbsent(channel, key -> new ArrayList<>()).add(listener);
    }
}
