// Stand-in for the Engage SDK's EbookEntity: a plain object holding what its builder was given.
package com.google.android.engage.books.datamodel

import android.net.Uri
import com.google.android.engage.common.datamodel.Image

data class EbookEntity(
    val name: String?,
    val authors: List<String>,
    val actionLinkUri: Uri?,
    val description: String?,
    val posterImages: List<Image>,
    val genres: List<String>,
    val pageCount: Int?,
    val progressPercentComplete: Int?,
    val lastEngagementTimeMillis: Long?,
) {
    class Builder {
        private var name: String? = null
        private val authors = mutableListOf<String>()
        private var actionLinkUri: Uri? = null
        private var description: String? = null
        private val posterImages = mutableListOf<Image>()
        private val genres = mutableListOf<String>()
        private var pageCount: Int? = null
        private var progressPercentComplete: Int? = null
        private var lastEngagementTimeMillis: Long? = null

        fun setName(name: String) = apply { this.name = name }
        fun addAuthors(authors: List<String>) = apply { this.authors += authors }
        fun setActionLinkUri(actionLinkUri: Uri) = apply { this.actionLinkUri = actionLinkUri }
        fun setDescription(description: String) = apply { this.description = description }
        fun addPosterImage(posterImage: Image) = apply { posterImages += posterImage }
        fun addGenres(genres: List<String>) = apply { this.genres += genres }
        fun setPageCount(pageCount: Int) = apply { this.pageCount = pageCount }
        fun setProgressPercentComplete(percent: Int) = apply { progressPercentComplete = percent }
        fun setLastEngagementTimeMillis(millis: Long) = apply { lastEngagementTimeMillis = millis }
        /**
         * build() here checks nothing, so a missing name, action link, author or poster image
         * still gives an entity; the Engage SDK's builder rejects an entity that lacks a required
         * field.
         */
        fun build() = EbookEntity(name, authors.toList(), actionLinkUri, description, posterImages.toList(),
            genres.toList(), pageCount, progressPercentComplete, lastEngagementTimeMillis)
    }
}
