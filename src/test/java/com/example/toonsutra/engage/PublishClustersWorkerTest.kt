/*
 * Checks the path from an Engage publish broadcast to a finished PublishClustersWorker. The
 * broadcast makes the receiver enqueue unique work for each cluster type,
 * FlutterHost.runScheduledWork meets its network constraint, and the worker republishes the list
 * kept by an earlier channel call. Every test resets the publish client and builds a new host,
 * which also sets up the synchronous test WorkManager that the helpers here read.
 */
package com.example.toonsutra.engage

import android.content.Intent
import android.os.Looper

import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager

import com.google.android.engage.service.AppEngagePublishClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PublishClustersWorkerTest {
    private val types = listOf("featured", "recommendation", "continuation")
    /**
     * A getter, so each use reads the application that Robolectric set up for the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var host: FlutterHost

    @Before
    fun start() {
        resetEngageService()
        host = FlutterHost(context)
    }

    /**
     * Builds the action from the type: "featured" becomes the action ending in PUBLISH_FEATURED.
     * The idle lets the receiver run, since the broadcast is delivered through the main looper.
     */
    private fun broadcast(type: String) {
        context.sendBroadcast(Intent("com.google.android.engage.action.PUBLISH_${type.uppercase()}"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * single() also proves that the unique name holds exactly one work item, not a duplicate per
     * broadcast.
     */
    private fun work(type: String) =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("publishClustersWork_$type").get().single()

    @Test
    fun eachActionEnqueuesUniqueWorkThatWaitsForTheNetwork() {
        // An action outside the three known ones enqueues nothing under the PublishClusters tag.
        EngageBroadcastReceiver().onReceive(context, Intent("com.google.android.engage.action.PUBLISH_OTHER"))
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag("PublishClusters").get().isEmpty())
        for (type in types) {
            broadcast(type)
            // The work stays ENQUEUED because the test driver has not yet met its CONNECTED
            // network constraint.
            assertEquals(WorkInfo.State.ENQUEUED, work(type).state)
            assertEquals(NetworkType.CONNECTED, work(type).constraints.requiredNetworkType)
        }
    }

    @Test
    fun theWorkerPublishesAgainTheListKeptForItsType() {
        val books = listOf(mapOf("title" to "A", "currentPage" to 30, "totalPages" to 120), mapOf("title" to "B"))
        host.call("publishFeaturedCluster", mapOf("contents" to books))
        host.call("publishRecommendationCluster", mapOf("contents" to books))
        host.call("publishContinuationCluster", mapOf("contents" to books))
        // Clearing after the channel calls means anything recorded from here on was sent by the
        // worker. The kept lists stay in SharedPreferences.
        resetEngageService()
        for (type in types) {
            broadcast(type)
            host.runScheduledWork(type)
            assertEquals(WorkInfo.State.SUCCEEDED, work(type).state)
        }
        assertEquals(listOf("A", "B"), AppEngagePublishClient.lastFeatured!!.featuredCluster!!.entities.map { it.name })
        assertEquals("Recommended for You", AppEngagePublishClient.lastRecommendation!!.recommendationClusters.single().title)
        val progress = AppEngagePublishClient.lastContinuation!!.continuationCluster!!.entities.map { it.progressPercentComplete }
        // The same 25 and 0 as a direct publish, so page counts that went through JSON still count
        // as Ints.
        assertEquals(listOf(25, 0), progress)
    }

    @Test
    fun withNothingKeptTheWorkerPublishesNothing() {
        broadcast("featured")
        host.runScheduledWork("featured")
        assertEquals(WorkInfo.State.SUCCEEDED, work("featured").state)
        // The work succeeds without sending anything, because no list was kept for featured.
        assertNull(AppEngagePublishClient.lastFeatured)
    }

    @Test
    fun aFailedPublishAsksForARetry() {
        host.call("publishFeaturedCluster", mapOf("contents" to listOf(mapOf("title" to "A"))))
        AppEngagePublishClient.serviceAvailable = false
        broadcast("featured")
        host.runScheduledWork("featured")
        // The failed Task made the worker ask for a retry, so the work is back in ENQUEUED after
        // one attempt.
        assertEquals(WorkInfo.State.ENQUEUED, work("featured").state)
        assertEquals(1, work("featured").runAttemptCount)
    }
}
