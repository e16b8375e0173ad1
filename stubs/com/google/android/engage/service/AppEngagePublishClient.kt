// Stand-in for the on-device Engage service's client. It answers with real Tasks, keeps the last
// request of each kind that it accepted so that it can be read back, and while the service is set
// as unavailable it answers false to isServiceAvailable() and fails every publish.
package com.google.android.engage.service

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Ignores the context, which the SDK's client uses to reach the on-device service.
 */
class AppEngagePublishClient(@Suppress("UNUSED_PARAMETER") context: Context) {
    fun isServiceAvailable(): Task<Boolean> = Tasks.forResult(serviceAvailable)

    fun publishFeaturedCluster(request: PublishFeaturedClusterRequest) = accept { lastFeatured = request }

    fun publishRecommendationClusters(request: PublishRecommendationClustersRequest) =
        accept { lastRecommendation = request }

    fun publishContinuationCluster(request: PublishContinuationClusterRequest) = accept { lastContinuation = request }

    fun updatePublishStatus(request: PublishStatusRequest) = accept { lastStatus = request }

    /**
     * Returns Tasks that are already complete, where the SDK's client completes them once the
     * service answers.
     */
    private fun accept(keep: () -> Unit): Task<Void> {
        if (!serviceAvailable) return Tasks.forException(IllegalStateException("Engage service is not available"))
        keep()
        return Tasks.forResult(null)
    }

    companion object {
        /** The one setting: whether the service on this device is available. */
        var serviceAvailable = true
        var lastFeatured: PublishFeaturedClusterRequest? = null
        var lastRecommendation: PublishRecommendationClustersRequest? = null
        var lastContinuation: PublishContinuationClusterRequest? = null
        var lastStatus: PublishStatusRequest? = null
    }
}
