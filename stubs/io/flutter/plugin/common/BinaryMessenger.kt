// Stand-in for the Flutter engine's messenger: it keeps each channel's handler under the channel's
// name, and whoever holds it hands a decoded MethodCall to the handler of a named channel.
package io.flutter.plugin.common

/**
 * Passes decoded calls; Flutter's BinaryMessenger is an interface that carries encoded
 * ByteBuffers.
 */
class BinaryMessenger {
    private val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers a call as the engine does; a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
