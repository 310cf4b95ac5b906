// Stand-in for the Flutter engine's MethodCall (the engine is not served): a method name and its
// arguments, sent on a channel.
package io.flutter.plugin.common;

/**
 * There are none of the engine's argument or hasArgument helpers.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
