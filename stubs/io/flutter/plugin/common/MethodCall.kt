// Stand-in for Flutter's MethodCall: a method name and its arguments map, as decoded from Dart.
package io.flutter.plugin.common

/**
 * Flutter's arguments may be any Object.
 */
class MethodCall(val method: String, val arguments: Map<String, Any>?) {
    /** The argument under [key], or null when it is missing. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}
