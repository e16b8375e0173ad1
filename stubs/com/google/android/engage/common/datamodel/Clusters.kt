// Stand-in for the Engage SDK's clusters: plain objects holding the entities (and title) that their
// builders were given.
package com.google.android.engage.common.datamodel

import com.google.android.engage.books.datamodel.EbookEntity

abstract class ClusterBuilder<B : ClusterBuilder<B>> {
    protected val entities = mutableListOf<EbookEntity>()

    @Suppress("UNCHECKED_CAST")
    fun addEntity(entity: EbookEntity): B = apply { entities += entity } as B
}

data class FeaturedCluster(val entities: List<EbookEntity>) {
    class Builder : ClusterBuilder<Builder>() {
        fun build() = FeaturedCluster(entities.toList())
    }
}

data class RecommendationCluster(val title: String?, val entities: List<EbookEntity>) {
    class Builder : ClusterBuilder<Builder>() {
        private var title: String? = null

        fun setTitle(title: String) = apply { this.title = title }
        fun build() = RecommendationCluster(title, entities.toList())
    }
}

data class ContinuationCluster(val entities: List<EbookEntity>) {
    class Builder : ClusterBuilder<Builder>() {
        fun build() = ContinuationCluster(entities.toList())
    }
}
