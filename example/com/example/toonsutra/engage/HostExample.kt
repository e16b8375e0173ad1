/*
 * Walks once through every channel method with two sample books, printing each reply and what the
 * publish client last accepted. It then fires each Engage publish broadcast and runs the work that
 * the broadcast schedules. It uses the same FlutterHost as the tests, so its output shows the
 * replies a Dart caller would get.
 */
package com.example.toonsutra.engage

import android.content.Intent
import android.os.Looper

import com.google.android.engage.service.AppEngagePublishClient

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host example: run with `mvn -q test -Dtest=HostExample`. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * The first book fills every field the plug-in reads. The second gives only title, author and
     * pages, so its other fields fall back to their defaults.
     */
    private val books = listOf(
        mapOf("title" to "The River Scroll", "author" to "A. Rao", "description" to "A boatman's tale\nin ink.",
            "deepLink" to "toonsutra://book/1", "posterImage" to "https://storage.media-bucket.example/1.jpg",
            "currentPage" to 30, "totalPages" to 120, "genre" to "Adventure"),
        mapOf("title" to "Night Market", "author" to "S. Iyer", "currentPage" to 5, "totalPages" to 40),
    )

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val host = FlutterHost(context)
        println("initializeEngage -> " + host.call("initializeEngage"))
        // Each cluster call also keeps its list on the device, which the broadcast loop below
        // republishes.
        for (method in listOf("publishFeaturedCluster", "publishRecommendationCluster", "publishContinuationCluster")) {
            println("$method -> " + host.call(method, mapOf("contents" to books)))
        }
        // An empty list answers INVALID_ARGUMENT, as the tests check, and publishes nothing.
        println("publishFeaturedCluster (empty) -> " + host.call("publishFeaturedCluster", mapOf("contents" to listOf<Any>())))
        println("updatePublishStatus -> " + host.call("updatePublishStatus", mapOf("statusCode" to "PUBLISHED")))
        println("publishReadContent -> " + host.call("publishReadContent", mapOf("content" to books[1])))
        println("Engage received: ${AppEngagePublishClient.lastStatus}")
        println("Engage received: ${AppEngagePublishClient.lastRecommendation}")

        for (type in listOf("featured", "recommendation", "continuation")) {
            // With all three cleared, the one left non-null afterwards is what this broadcast's
            // work published.
            AppEngagePublishClient.lastFeatured = null
            AppEngagePublishClient.lastRecommendation = null
            AppEngagePublishClient.lastContinuation = null
            context.sendBroadcast(Intent("com.google.android.engage.action.PUBLISH_${type.uppercase()}"))
            // The broadcast reaches the receiver through the main looper, so its work is enqueued
            // only after this idle.
            shadowOf(Looper.getMainLooper()).idle()
            host.runScheduledWork(type)
            val received = AppEngagePublishClient.lastFeatured ?: AppEngagePublishClient.lastRecommendation
                ?: AppEngagePublishClient.lastContinuation
            println("broadcast $type -> Engage received: $received")
        }
    }
}
