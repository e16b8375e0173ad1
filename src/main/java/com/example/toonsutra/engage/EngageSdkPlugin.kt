/*
 * Bridges a Flutter method channel to the Engage publish client. onMethodCall reads each call's
 * arguments and routes it to a handler that validates them, builds an Engage request and answers
 * the Dart caller from the returned Task's success or failure listener. Content arrives as lists
 * of string-keyed maps, and the companion object turns each map into an EbookEntity and groups
 * them into featured, recommendation or continuation clusters. The companion builders take the
 * publish client as a parameter and return the Task without listeners, so they work without a
 * plugin instance. The channel, context and client are set in onAttachedToEngine, which must run
 * before any call is handled.
 */
package com.example.toonsutra.engage

import android.content.Context
import android.net.Uri

import com.google.android.engage.books.datamodel.EbookEntity
import com.google.android.engage.common.datamodel.ContinuationCluster
import com.google.android.engage.common.datamodel.FeaturedCluster
import com.google.android.engage.common.datamodel.Image
import com.google.android.engage.common.datamodel.RecommendationCluster
import com.google.android.engage.service.AppEngagePublishClient
import com.google.android.engage.service.PublishContinuationClusterRequest
import com.google.android.engage.service.PublishFeaturedClusterRequest
import com.google.android.engage.service.PublishRecommendationClustersRequest
import com.google.android.engage.service.PublishStatusRequest
import com.google.android.gms.tasks.Task

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class EngageSdkPlugin: FlutterPlugin, MethodCallHandler {
    private lateinit var channel : MethodChannel
    private lateinit var context: Context
    private lateinit var publishClient: AppEngagePublishClient

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is kept and later passed both to the publish client and to
        // keepPublishedContents after successful publishes.
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "com.example.toonsutra.engage/sdk")
        channel.setMethodCallHandler(this)
        publishClient = AppEngagePublishClient(context)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only unregisters the handler; the context and client fields keep their values until a
        // later attach overwrites them.
        channel.setMethodCallHandler(null)
    }

    /**
     * Each branch pulls its named argument, which is null when the caller omits it, and leaves the
     * null check to the handler; each handler path sends a single reply, and unknown method names
     * get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initializeEngage" -> initializeEngage(result)
            "publishFeaturedCluster" -> {
                val contents = call.argument<List<Map<String, Any>>>("contents")
                publishFeaturedCluster(contents, result)
            }
            "publishRecommendationCluster" -> {
                val contents = call.argument<List<Map<String, Any>>>("contents")
                publishRecommendationCluster(contents, result)
            }
            "publishContinuationCluster" -> {
                val contents = call.argument<List<Map<String, Any>>>("contents")
                publishContinuationCluster(contents, result)
            }
            "updatePublishStatus" -> {
                val statusCode = call.argument<String>("statusCode")
                updatePublishStatus(statusCode, result)
            }
            "publishReadContent" -> {
                val content = call.argument<Map<String, Any>>("content")
                publishReadContent(content, result)
            }
            else -> result.notImplemented()
        }
    }

    private fun initializeEngage(result: Result) {
        try {
            android.util.Log.d("EngageSdk", "Initializing Engage SDK")
            // Availability is checked asynchronously; the Dart future completes only when a
            // listener fires, with SERVICE_UNAVAILABLE for a false answer and INIT_FAILED for a
            // failed Task.
            val task = publishClient.isServiceAvailable()
            task.addOnSuccessListener { isAvailable ->
                if (isAvailable) {
                    android.util.Log.d("EngageSdk", "Engage service is available")
                    result.success("Engage initialized successfully")
                } else {
                    android.util.Log.d("EngageSdk", "Engage service is not available")
                    result.error("SERVICE_UNAVAILABLE", "Engage service is not available", null)
                }
            }.addOnFailureListener { e ->
                android.util.Log.e("EngageSdk", "Failed to check service availability", e)
                result.error("INIT_FAILED", "Failed to initialize Engage SDK: ${e.message}", null)
            }
        } catch (e: Exception) {
            // Catches errors thrown synchronously while starting the check; they also report
            // INIT_FAILED.
            android.util.Log.e("EngageSdk", "Engage SDK initialization failed", e)
            result.error("INIT_FAILED", "Failed to initialize Engage SDK: ${e.message}", null)
        }
    }

    private fun publishReadContent(contentMap: Map<String, Any>?, result: Result) {
        if (contentMap == null) {
            result.error("INVALID_ARGUMENT", "Content map is null", null)
            return
        }

        try {
            // A single map becomes one untitled recommendation cluster; unlike
            // publishRecommendationCluster, nothing is passed to keepPublishedContents after
            // success.
            val ebook = createEbookEntity(contentMap)

            // Wrap EbookEntity in a RecommendationCluster
            val recommendationCluster = RecommendationCluster.Builder()
                .addEntity(ebook)
                .build()

            val publishRequest = PublishRecommendationClustersRequest.Builder()
                .addRecommendationCluster(recommendationCluster)
                .build()

            val task = publishClient.publishRecommendationClusters(publishRequest)
            task.addOnSuccessListener {
                android.util.Log.d("EngageSdk", "Read content published successfully")
                result.success("Content published successfully")
            }.addOnFailureListener { e ->
                android.util.Log.e("EngageSdk", "Failed to publish read content", e)
                result.error("PUBLISH_FAILED", "Failed to publish content: ${e.message}", null)
            }
        } catch (e: Exception) {
            android.util.Log.e("EngageSdk", "Error creating read content", e)
            result.error("CREATE_FAILED", "Error creating read content: ${e.message}", null)
        }
    }

    private fun publishFeaturedCluster(contents: List<Map<String, Any>>?, result: Result) {
        // Empty lists are refused before any cluster is built, so the service is never asked to
        // publish an empty cluster from this path.
        if (contents == null || contents.isEmpty()) {
            result.error("INVALID_ARGUMENT", "Contents list is null or empty", null)
            return
        }

        // Exceptions thrown while building entities or the request surface here as CREATE_FAILED,
        // while a Task that fails later reports PUBLISH_FAILED.
        try {
            val task = publishFeatured(publishClient, contents)
            task.addOnSuccessListener {
                android.util.Log.d("EngageSdk", "Featured cluster published successfully")
                // Contents are handed to keepPublishedContents under the type name only after the
                // service accepted them; a failed publish never reaches this call.
                keepPublishedContents(context, "featured", contents)
                result.success("Featured cluster published successfully")
            }.addOnFailureListener { e ->
                android.util.Log.e("EngageSdk", "Failed to publish featured cluster", e)
                result.error("PUBLISH_FAILED", "Failed to publish featured cluster: ${e.message}", null)
            }
        } catch (e: Exception) {
            android.util.Log.e("EngageSdk", "Error creating featured cluster", e)
            result.error("CREATE_FAILED", "Error creating featured cluster: ${e.message}", null)
        }
    }

    private fun publishRecommendationCluster(contents: List<Map<String, Any>>?, result: Result) {
        if (contents == null || contents.isEmpty()) {
            result.error("INVALID_ARGUMENT", "Contents list is null or empty", null)
            return
        }

        try {
            val task = publishRecommendation(publishClient, contents)
            task.addOnSuccessListener {
                android.util.Log.d("EngageSdk", "Recommendation cluster published successfully")
                // Same flow as the featured handler, with the type name "recommendation".
                keepPublishedContents(context, "recommendation", contents)
                result.success("Recommendation cluster published successfully")
            }.addOnFailureListener { e ->
                android.util.Log.e("EngageSdk", "Failed to publish recommendation cluster", e)
                result.error("PUBLISH_FAILED", "Failed to publish recommendation cluster: ${e.message}", null)
            }
        } catch (e: Exception) {
            android.util.Log.e("EngageSdk", "Error creating recommendation cluster", e)
            result.error("CREATE_FAILED", "Error creating recommendation cluster: ${e.message}", null)
        }
    }

    private fun publishContinuationCluster(contents: List<Map<String, Any>>?, result: Result) {
        if (contents == null || contents.isEmpty()) {
            result.error("INVALID_ARGUMENT", "Contents list is null or empty", null)
            return
        }

        try {
            val task = publishContinuation(publishClient, contents)
            task.addOnSuccessListener {
                android.util.Log.d("EngageSdk", "Continuation cluster published successfully")
                // Continuation entities carry reading progress and a fresh engagement time, as set
                // in createEbookEntity.
                keepPublishedContents(context, "continuation", contents)
                result.success("Continuation cluster published successfully")
            }.addOnFailureListener { e ->
                android.util.Log.e("EngageSdk", "Failed to publish continuation cluster", e)
                result.error("PUBLISH_FAILED", "Failed to publish continuation cluster: ${e.message}", null)
            }
        } catch (e: Exception) {
            android.util.Log.e("EngageSdk", "Error creating continuation cluster", e)
            result.error("CREATE_FAILED", "Error creating continuation cluster: ${e.message}", null)
        }
    }

    private fun updatePublishStatus(statusCode: String?, result: Result) {
        if (statusCode == null) {
            result.error("INVALID_ARGUMENT", "Status code is null", null)
            return
        }

        try {
            // Map the status name to the Engage publish status code
            val intStatusCode = when (statusCode) {
                "PUBLISHED" -> 0
                "NOT_PUBLISHED_REQUIRES_SIGN_IN" -> 1
                "NOT_PUBLISHED_REQUIRES_SUBSCRIPTION" -> 2
                "NOT_PUBLISHED_INELIGIBLE_LOCATION" -> 3
                "NOT_PUBLISHED_OTHER" -> 4
                "NOT_PUBLISHED_NO_ELIGIBLE_CONTENT" -> 6
                "NOT_PUBLISHED_CLIENT_ERROR" -> 7
                "NOT_PUBLISHED_SERVICE_ERROR" -> 8
                "NOT_PUBLISHED_FEATURE_DISABLED_BY_CLIENT" -> 9
                else -> {
                    // An unlisted name, including a differently cased one such as "published",
                    // replies INVALID_STATUS and returns before any request is sent.
                    result.error("INVALID_STATUS", "Invalid status code: $statusCode", null)
                    return
                }
            }

            val request = PublishStatusRequest.Builder()
                .setStatusCode(intStatusCode)
                .build()

            val task = publishClient.updatePublishStatus(request)
            task.addOnSuccessListener {
                android.util.Log.d("EngageSdk", "Publish status updated successfully")
                // Success echoes the original status name, not the integer that was sent.
                result.success("Status updated: ${statusCode}")
            }.addOnFailureListener { e ->
                android.util.Log.e("EngageSdk", "Failed to update publish status", e)
                result.error("UPDATE_FAILED", "Failed to update status: ${e.message}", null)
            }
        } catch (e: Exception) {
            android.util.Log.e("EngageSdk", "Error updating publish status", e)
            result.error("UPDATE_ERROR", "Error updating status: ${e.message}", null)
        }
    }

    /** Cluster building shared with PublishClustersWorker, which publishes the same clusters again. */
    companion object {
        /**
         * Entities keep the order of contents; the featured cluster gets no title, unlike the
         * recommendation cluster below.
         */
        fun publishFeatured(publishClient: AppEngagePublishClient, contents: List<Map<String, Any>>): Task<Void> {
            val clusterBuilder = FeaturedCluster.Builder()
            contents.forEach { contentMap ->
                val ebook = createEbookEntity(contentMap)
                clusterBuilder.addEntity(ebook)
            }

            val cluster = clusterBuilder.build()

            val publishRequest = PublishFeaturedClusterRequest.Builder()
                .setFeaturedCluster(cluster)
                .build()

            // The Task is returned without listeners; callers attach their own, as the plugin
            // handlers do.
            return publishClient.publishFeaturedCluster(publishRequest)
        }

        fun publishRecommendation(publishClient: AppEngagePublishClient, contents: List<Map<String, Any>>): Task<Void> {
            // Every recommendation publish through this builder uses this one fixed title.
            val clusterBuilder = RecommendationCluster.Builder().setTitle("Recommended for You")
            contents.forEach { contentMap ->
                val ebook = createEbookEntity(contentMap)
                clusterBuilder.addEntity(ebook)
            }

            val cluster = clusterBuilder.build()

            val publishRequest = PublishRecommendationClustersRequest.Builder()
                .addRecommendationCluster(cluster)
                .build()

            return publishClient.publishRecommendationClusters(publishRequest)
        }

        fun publishContinuation(publishClient: AppEngagePublishClient, contents: List<Map<String, Any>>): Task<Void> {
            // Entities here are built with the continuation flag, which adds reading progress and
            // the current time as last engagement to each one.
            val clusterBuilder = ContinuationCluster.Builder()
            contents.forEach { contentMap ->
                val ebook = createEbookEntity(contentMap, true)
                clusterBuilder.addEntity(ebook)
            }

            val cluster = clusterBuilder.build()

            val publishRequest = PublishContinuationClusterRequest.Builder()
                .setContinuationCluster(cluster)
                .build()

            return publishClient.publishContinuationCluster(publishRequest)
        }

        /**
         * Builds one entity from loosely typed map values: each key is read with a safe cast, so a
         * missing key or a value of another type falls back to a default instead of throwing, e.g.
         * a currentPage sent as a Long or a string becomes 0.
         */
        private fun createEbookEntity(contentMap: Map<String, Any>, isContinuation: Boolean = false): EbookEntity {
            val posterImageURL = contentMap["posterImage"] as? String  // may be null
            val title = contentMap["title"] as? String ?: "Unknown Title"
            val author = contentMap["author"] as? String ?: "Unknown Author"
            val description = contentMap["description"] as? String ?: ""
            val deepLink = contentMap["deepLink"] as? String ?: ""  // Default to empty string if null
            val currentPage = contentMap["currentPage"] as? Int ?: 0
            val totalPages = contentMap["totalPages"] as? Int ?: 0
            val genre = contentMap["genre"] as? String ?: ""

            // Name, author and action link are always set; the remaining fields below are added
            // only when their inputs are present.
            val ebookBuilder = EbookEntity.Builder()
                .setName(title)
                .addAuthors(listOf(author))
                .setActionLinkUri(Uri.parse(deepLink))

            // Add description if not empty (removes newlines for clean display and limits to 190 chars)
            if (description.isNotEmpty()) {
                val cleanedDescription = description.replace("\n", " ").replace("\r", " ")
                // Collapse any run of whitespace into a single space
                val trimmed = cleanedDescription.replace(Regex("\\s+"), " ").trim()
                val maxLength = 190
                // Example: a 250-character cleaned description keeps its first 187 characters plus
                // "...", 190 in total; one of exactly 190 characters is kept whole.
                val truncatedDescription = if (trimmed.length > maxLength) {
                    trimmed.substring(0, maxLength - 3) + "..."
                } else {
                    trimmed
                }
                ebookBuilder.setDescription(truncatedDescription)
            }

            // Add poster image (optional - skip if null or empty)
            // Poster URLs are rewritten to point at the image resizer service
            if (posterImageURL != null && posterImageURL.isNotEmpty()) {
                try {
                    // Only the matching URL prefix is swapped; a URL with any other prefix is used
                    // unchanged.
                    val resizedImageUrl = posterImageURL.replace(
                        "https://storage.media-bucket.example",
                        "https://thumbs.media-service.example"
                    )
                    val imageUri = Uri.parse(resizedImageUrl)

                    // The declared size is fixed at 300 by 300 pixels for every poster, whatever
                    // the source image's real size.
                    val posterImage = Image.Builder()
                        .setImageUri(imageUri)
                        .setImageHeightInPixel(300)
                        .setImageWidthInPixel(300)
                        .build()
                    ebookBuilder.addPosterImage(posterImage)
                } catch (e: Exception) {
                    // A poster failure is only logged, and the entity is still built without a
                    // poster.
                    android.util.Log.w("EngageSdk", "Failed to add poster image for $title: ${e.message}")
                }
            }

            // Add genre/tags (optional)
            if (genre.isNotEmpty()) {
                ebookBuilder.addGenres(listOf(genre))
            }

            // Set page count if known
            if (totalPages > 0) {
                // A zero, negative or missing page total leaves the page count unset.
                ebookBuilder.setPageCount(totalPages)
            }

            if (isContinuation) {
                // Continuation cluster: set completion info
                val completionPercent = if (currentPage > 0 && totalPages > 0) {
                    (100 * currentPage / totalPages)
                } else {
                    0
                }
                // Integer math truncates: page 45 of 120 gives 4500 / 120 = 37, and a missing or
                // zero page or total yields 0.
                ebookBuilder.setProgressPercentComplete(completionPercent)
                // The engagement time is stamped when the entity is built, so each republish of
                // the same contents moves it to the moment of that call.
                ebookBuilder.setLastEngagementTimeMillis(System.currentTimeMillis())
            }

            return ebookBuilder.build()
        }
    }
}
