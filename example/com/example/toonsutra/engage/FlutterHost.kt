/*
 * Connects a real EngageSdkPlugin to an in-memory messenger and a synchronous test WorkManager,
 * then turns each channel call into a short reply string. The constructor must run before any
 * call, because it sets up WorkManager and lets the plug-in register its channel handler. Both
 * call() and runScheduledWork() drain the main looper before returning, so that anything posted
 * there during the call has already run.
 */
package com.example.toonsutra.engage

import android.content.Context
import android.os.Looper

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import org.robolectric.Shadows.shadowOf

/**
 * Does the Flutter engine's part under Robolectric, for the host example and the tests: attaches a
 * real EngageSdkPlugin to a messenger and sends it method calls on its channel. It also starts
 * WorkManager, which a real app's merged manifest starts.
 */
class FlutterHost(private val context: Context) {
    /**
     * Shared by the plug-in, which gets it through its binding, and by call(). The plug-in
     * instance is reached afterwards only through this messenger.
     */
    private val messenger = BinaryMessenger()

    init {
        // With SynchronousExecutor, released work runs on the thread that releases it. So a worker
        // has already finished by the time setAllConstraintsMet returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        EngageSdkPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(context, messenger))
    }

    /** Sends one call, lets the main looper run the plug-in's listeners, and tells what came back. */
    fun call(method: String, arguments: Map<String, Any>? = null): String {
        // Left as "no reply" if nothing answered the call before the looper went idle.
        var reply = "no reply"
        // The channel name must be the one the plug-in registered under; any other name makes the
        // messenger answer notImplemented.
        messenger.send("com.example.toonsutra.engage/sdk", MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "success: $result" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "error $errorCode: $errorMessage"
            }
            override fun notImplemented() { reply = "not implemented" }
        })
        // Replies that the plug-in sends from Task listeners posted to the main looper arrive only
        // after this idle.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /** Lets the work that the receiver enqueued for [clusterType] run, its network constraint met. */
    fun runScheduledWork(clusterType: String) {
        // The unique name must match the one the receiver enqueued under. If no broadcast enqueued
        // work for this type, the list is empty and nothing runs.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("publishClustersWork_$clusterType").get()
        // Meeting the network constraint releases the work, which the synchronous executor runs
        // here. The !! relies on the test WorkManager set up in init.
        work.forEach { WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(it.id) }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
