/*
 * Turns Engage publish broadcasts into background jobs. onReceive maps each of three known actions
 * to a cluster type and passes it to schedulePublishClusters. That method enqueues a one-off
 * PublishClustersWorker that carries the type as its "cluster_type" input. Jobs are keyed by
 * cluster type, so the three types queue independently while repeats of one type supersede each
 * other, and unknown actions are only logged.
 */
package com.example.toonsutra.engage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

class EngageBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        android.util.Log.d("EngageBroadcastReceiver", "Received broadcast for content refresh: ${intent.action}")

        // Get the type of broadcast (which cluster type to update)
        val action = intent.action

        // The action string picks the cluster type the worker receives, e.g. PUBLISH_CONTINUATION
        // becomes "continuation"; a null or unlisted action schedules nothing.
        when (action) {
            "com.google.android.engage.action.PUBLISH_FEATURED" -> {
                android.util.Log.d("EngageBroadcastReceiver", "Publishing featured clusters")
                schedulePublishClusters(context, "featured")
            }
            "com.google.android.engage.action.PUBLISH_RECOMMENDATION" -> {
                android.util.Log.d("EngageBroadcastReceiver", "Publishing recommendation clusters")
                schedulePublishClusters(context, "recommendation")
            }
            "com.google.android.engage.action.PUBLISH_CONTINUATION" -> {
                android.util.Log.d("EngageBroadcastReceiver", "Publishing continuation clusters")
                schedulePublishClusters(context, "continuation")
            }
            else -> {
                android.util.Log.d("EngageBroadcastReceiver", "Unknown action received")
            }
        }
    }

    companion object {
        private const val TAG = "PublishClusters"
        private const val WORK_NAME = "publishClustersWork"

        /**
         * Schedule the PublishClustersWorker to run immediately
         */
        fun schedulePublishClusters(context: Context, clusterType: String = "recommendation") {
            // The job waits until the device has a connected network, so "immediately" means as
            // soon as that constraint is met.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val inputData = Data.Builder()
                .putString("cluster_type", clusterType)
                .build()

            val workRequest = OneTimeWorkRequestBuilder<PublishClustersWorker>()
                .setInputData(inputData)
                .setConstraints(constraints)
                .addTag(TAG)
                .build()

            // One unique name per type, e.g. publishClustersWork_featured; REPLACE cancels any
            // pending or running job with that name, so only the latest request per type survives,
            // while the shared TAG groups jobs of all three types.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "${WORK_NAME}_$clusterType",
                ExistingWorkPolicy.REPLACE,
                workRequest
            )

            android.util.Log.d("EngageBroadcastReceiver", "Scheduled immediate work for publishing $clusterType clusters")
        }
    }
}
