// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served): carries channel
// messages between the plugins and Dart. Messages are objects here, not encoded bytes.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Registers the handler of the calls that Dart sends on channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a message from the platform towards Dart on channel. */
    void send(String channel, Object message);
}
