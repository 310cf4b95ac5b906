// Stand-in for the Flutter engine's MethodChannel (the engine is not served): method calls on a
// named channel of a BinaryMessenger.
package io.flutter.plugin.common;

/**
 * Calls cross as objects with no codec, and invokeMethod has no overload that takes a Result for
 * the reply.
 */
public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one call; exactly one of its methods is called. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    /** Sends a call towards Dart; no reply is awaited. */
    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }
}
