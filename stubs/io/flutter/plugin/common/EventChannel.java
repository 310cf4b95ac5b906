// Stand-in for the Flutter engine's EventChannel (the engine is not served): Dart's "listen" and
// "cancel" calls on the channel reach the stream handler, and each event is sent towards Dart on
// the same channel.
package io.flutter.plugin.common;

public class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * The engine's EventSink also has error and endOfStream; only success is here.
     */
    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (call, reply) -> {
            switch (call.method) {
                case "listen":
                    handler.onListen(call.arguments, event -> messenger.send(name, event));
                    reply.success(null);
                    break;
                case "cancel":
                    handler.onCancel(call.arguments);
                    reply.success(null);
                    break;
                default:
                    reply.notImplemented();
            }
        });
    }
}
