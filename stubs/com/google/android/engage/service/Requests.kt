// Stand-in for the Engage SDK's publish requests: plain objects holding what their builders were given.
package com.google.android.engage.service

import com.google.android.engage.common.datamodel.ContinuationCluster
import com.google.android.engage.common.datamodel.FeaturedCluster
import com.google.android.engage.common.datamodel.RecommendationCluster

data class PublishFeaturedClusterRequest(val featuredCluster: FeaturedCluster?) {
    class Builder {
        private var cluster: FeaturedCluster? = null

        fun setFeaturedCluster(cluster: FeaturedCluster) = apply { this.cluster = cluster }
        fun build() = PublishFeaturedClusterRequest(cluster)
    }
}

data class PublishRecommendationClustersRequest(val recommendationClusters: List<RecommendationCluster>) {
    class Builder {
        private val clusters = mutableListOf<RecommendationCluster>()

        fun addRecommendationCluster(cluster: RecommendationCluster) = apply { clusters += cluster }
        fun build() = PublishRecommendationClustersRequest(clusters.toList())
    }
}

data class PublishContinuationClusterRequest(val continuationCluster: ContinuationCluster?) {
    class Builder {
        private var cluster: ContinuationCluster? = null

        fun setContinuationCluster(cluster: ContinuationCluster) = apply { this.cluster = cluster }
        fun build() = PublishContinuationClusterRequest(cluster)
    }
}

data class PublishStatusRequest(val statusCode: Int) {
    class Builder {
        private var statusCode = 0

        fun setStatusCode(statusCode: Int) = apply { this.statusCode = statusCode }
        fun build() = PublishStatusRequest(statusCode)
    }
}
