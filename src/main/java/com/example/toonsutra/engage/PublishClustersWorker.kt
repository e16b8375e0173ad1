/*
 * Republishes a cluster from a copy kept on the device. keepPublishedContents writes each cluster
 * type's list, as a JSON array, into one private SharedPreferences file keyed by type.
 * PublishClustersWorker reads that list back through keptPublishedContents and sends it through
 * EngageSdkPlugin's own publish functions. A list must have been kept for a type before the worker
 * has anything to send, and each new keep for a type replaces the one before.
 */
package com.example.toonsutra.engage

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.google.android.engage.service.AppEngagePublishClient

import org.json.JSONArray

import java.util.concurrent.CountDownLatch

/**
 * Publishes one cluster type again when EngageBroadcastReceiver schedules it: the list that the Dart
 * side last published for that type, built as EngageSdkPlugin builds it. With nothing kept for the
 * type it publishes nothing; a failed publish is retried.
 */
class PublishClustersWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // May be null if the work was enqueued without this key; every value other than featured
        // or recommendation is published as a continuation cluster.
        val clusterType = inputData.getString("cluster_type")
        // Nothing kept is a success, not a retry, so WorkManager does not keep rerunning work that
        // has nothing to send.
        val contents = keptPublishedContents(applicationContext, clusterType) ?: return Result.success()
        val publishClient = AppEngagePublishClient(applicationContext)
        val task = when (clusterType) {
            "featured" -> EngageSdkPlugin.publishFeatured(publishClient, contents)
            "recommendation" -> EngageSdkPlugin.publishRecommendation(publishClient, contents)
            else -> EngageSdkPlugin.publishContinuation(publishClient, contents)
        }
        // This worker may run on the main thread, where the Task's usual listeners would never get
        // their turn: wait on a listener that runs on whichever thread completes the Task.
        val done = CountDownLatch(1)
        // If the Task is already complete, the listener runs at once on this thread, so await
        // returns immediately.
        task.addOnCompleteListener(Runnable::run) { done.countDown() }
        done.await()
        // Result.retry() puts the work back in the ENQUEUED state with its run attempt count
        // raised, as PublishClustersWorkerTest checks.
        return if (task.isSuccessful) Result.success() else Result.retry()
    }
}

/**
 * Keep and read share this one file name, so both sides see the same entries.
 */
private const val PUBLISHED_CONTENTS = "engage_published_contents"

/** Keeps the list that the Dart side published for [clusterType] on the device, as JSON. */
internal fun keepPublishedContents(context: Context, clusterType: String, contents: List<Map<String, Any>>) {
    // apply() updates the in-memory preferences at once and writes to disk later, so a read
    // straight after sees the new list. JSONArray wraps each Map as a JSONObject.
    context.getSharedPreferences(PUBLISHED_CONTENTS, Context.MODE_PRIVATE).edit()
        .putString(clusterType, JSONArray(contents).toString())
        .apply()
}

/** The list kept for [clusterType], its whole numbers read back as Int, or null when none was kept. */
internal fun keptPublishedContents(context: Context, clusterType: String?): List<Map<String, Any>>? {
    // No entry for the type, including a null type, ends here with null.
    val json = context.getSharedPreferences(PUBLISHED_CONTENTS, Context.MODE_PRIVATE)
        .getString(clusterType, null) ?: return null
    val array = JSONArray(json)
    return List(array.length()) { i ->
        val item = array.getJSONObject(i)
        // Values come back as org.json parses them: 30 comes back as an Int, so the plug-in's
        // Int-only page rules still apply, while a nested map or list would come back as
        // JSONObject or JSONArray.
        item.keys().asSequence().associateWith { item.get(it) }
    }
}
