// Stand-in for the Flutter engine's plug-in embedding (the engine is a host, not rebuilt here):
// only what EngageSdkPlugin calls.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

/**
 * Flutter's binding also carries the engine and its registries.
 */
interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /** What the engine hands a plug-in when it attaches it. */
    class FlutterPluginBinding(val applicationContext: Context, val binaryMessenger: BinaryMessenger)
}
