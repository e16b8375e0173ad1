/*
 * Checks EngageSdkPlugin end to end through FlutterHost. Each test sends method calls on the
 * plug-in's channel, compares the reply string, and inspects the requests that
 * AppEngagePublishClient recorded in its companion fields. Those fields are static, so every test
 * first runs resetEngageService and then builds a new host, which gives it its own messenger and
 * plug-in. Turning serviceAvailable off within a test makes the client's Tasks fail.
 */
package com.example.toonsutra.engage

import android.net.Uri

import com.google.android.engage.common.datamodel.Image
import com.google.android.engage.service.AppEngagePublishClient

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngageSdkPluginTest {
    private lateinit var host: FlutterHost

    @Before
    fun attach() {
        resetEngageService()
        // A new host per test gives a fresh messenger and plug-in, so no registered handler
        // carries over between tests.
        host = FlutterHost(RuntimeEnvironment.getApplication())
    }

    /**
     * The vararg is typed Any so a test can put a non-map entry into the list. With no contents,
     * the list is empty, which the plug-in rejects.
     */
    private fun publish(method: String, vararg contents: Any) = host.call(method, mapOf("contents" to contents.toList()))

    /**
     * Fails unless a featured request holding exactly one entity was accepted.
     */
    private fun featuredEntity() = AppEngagePublishClient.lastFeatured!!.featuredCluster!!.entities.single()

    @Test
    fun initializeEngageAnswersWhetherTheServiceIsAvailable() {
        assertEquals("success: Engage initialized successfully", host.call("initializeEngage"))
        // With the flag off, isServiceAvailable answers false and the same call turns into an
        // error reply.
        AppEngagePublishClient.serviceAvailable = false
        assertEquals("error SERVICE_UNAVAILABLE: Engage service is not available", host.call("initializeEngage"))
    }

    @Test
    fun publishFeaturedClusterSendsAnEntityPerMap() {
        val reply = publish("publishFeaturedCluster", mapOf("title" to "A"), mapOf("title" to "B"))
        assertEquals("success: Featured cluster published successfully", reply)
        // One entity per map, in the list's order, each named by its title.
        assertEquals(listOf("A", "B"), AppEngagePublishClient.lastFeatured!!.featuredCluster!!.entities.map { it.name })
    }

    @Test
    fun publishRecommendationClusterCarriesItsTitle() {
        val reply = publish("publishRecommendationCluster", mapOf("title" to "A"))
        assertEquals("success: Recommendation cluster published successfully", reply)
        val cluster = AppEngagePublishClient.lastRecommendation!!.recommendationClusters.single()
        assertEquals("Recommended for You", cluster.title)
        assertEquals("A", cluster.entities.single().name)
    }

    @Test
    fun publishContinuationClusterAddsProgressAndEngagementTime() {
        // 30 of 120 pages is expected as 25 percent. The second map has no currentPage and is
        // expected as 0.
        val reply = publish("publishContinuationCluster", mapOf("currentPage" to 30, "totalPages" to 120), mapOf("totalPages" to 50))
        assertEquals("success: Continuation cluster published successfully", reply)
        val entities = AppEngagePublishClient.lastContinuation!!.continuationCluster!!.entities
        assertEquals(listOf(25, 0), entities.map { it.progressPercentComplete })
        // Every continuation entity is expected to carry a positive last-engagement time.
        assertTrue(entities.all { it.lastEngagementTimeMillis!! > 0 })
    }

    @Test
    fun updatePublishStatusSendsTheCodeOfAKnownName() {
        val reply = host.call("updatePublishStatus", mapOf("statusCode" to "NOT_PUBLISHED_NO_ELIGIBLE_CONTENT"))
        assertEquals("success: Status updated: NOT_PUBLISHED_NO_ELIGIBLE_CONTENT", reply)
        // The test expects this status name to be sent as code 6. A name outside the known set,
        // such as DONE, answers INVALID_STATUS.
        assertEquals(6, AppEngagePublishClient.lastStatus!!.statusCode)
        assertEquals("error INVALID_STATUS: Invalid status code: DONE", host.call("updatePublishStatus", mapOf("statusCode" to "DONE")))
    }

    @Test
    fun publishReadContentSendsOneUntitledRecommendationWithoutProgress() {
        val reply = host.call("publishReadContent", mapOf("content" to mapOf("title" to "A", "currentPage" to 3, "totalPages" to 10)))
        assertEquals("success: Content published successfully", reply)
        // Read content goes out as a recommendations request with one cluster, no title and no
        // progress, even though currentPage and totalPages were given.
        val cluster = AppEngagePublishClient.lastRecommendation!!.recommendationClusters.single()
        assertNull(cluster.title)
        assertNull(cluster.entities.single().progressPercentComplete)
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        assertEquals("not implemented", host.call("deleteEverything"))
    }

    @Test
    fun entityTakesEachFieldByTheRules() {
        // The newline, the CR-LF and the run of spaces each collapse to one space. That gives
        // "Line one line two " plus 250 x's, 268 characters in all, which is cut to its first 187
        // characters and ended with "...", 190 characters in all.
        publish("publishFeaturedCluster", mapOf("title" to "A", "author" to "B", "deepLink" to "toonsutra://book/7",
            "description" to "Line one\nline two\r\n   " + "x".repeat(250), "genre" to "Drama", "totalPages" to 120,
            "posterImage" to "https://storage.media-bucket.example/covers/1.jpg"))
        val entity = featuredEntity()
        assertEquals(listOf("B"), entity.authors)
        assertEquals("toonsutra://book/7", entity.actionLinkUri.toString())
        assertEquals(("Line one line two " + "x".repeat(250)).substring(0, 187) + "...", entity.description)
        // The poster's address is expected with its host swapped and its path kept, as a 300 by
        // 300 pixel image.
        val poster = Image(Uri.parse("https://thumbs.media-service.example/covers/1.jpg"), 300, 300)
        assertEquals(listOf(poster), entity.posterImages)
        assertEquals(listOf("Drama"), entity.genres)
        assertEquals(120, entity.pageCount)
        // A featured entity gets no progress, even with totalPages set.
        assertNull(entity.progressPercentComplete)
    }

    @Test
    fun missingOrWronglyTypedFieldsFallBackToDefaults() {
        // Each value here is present but unusable: a non-string title, a Long page count where
        // only an Int counts, and empty poster and description strings.
        publish("publishFeaturedCluster", mapOf("title" to 42, "totalPages" to 120L, "posterImage" to "", "description" to ""))
        val entity = featuredEntity()
        assertEquals("Unknown Title", entity.name)
        assertEquals(listOf("Unknown Author"), entity.authors)
        // A missing deep link gives an empty Uri rather than null.
        assertEquals("", entity.actionLinkUri.toString())
        assertNull(entity.description)
        // Joining the two lists checks that both the poster images and the genres are empty.
        assertEquals(emptyList<Any>(), entity.posterImages + entity.genres)
        assertNull(entity.pageCount)
    }

    @Test
    fun missingArgumentsAreRejectedBeforePublishing() {
        for (method in listOf("publishFeaturedCluster", "publishRecommendationCluster", "publishContinuationCluster")) {
            // A call with no arguments and a call with an empty list both answer the same
            // INVALID_ARGUMENT.
            assertEquals("error INVALID_ARGUMENT: Contents list is null or empty", host.call(method))
            assertEquals("error INVALID_ARGUMENT: Contents list is null or empty", publish(method))
        }
        assertEquals("error INVALID_ARGUMENT: Status code is null", host.call("updatePublishStatus"))
        assertEquals("error INVALID_ARGUMENT: Content map is null", host.call("publishReadContent"))
        // This is null only when neither a recommendations request nor a status request was
        // accepted.
        assertNull(AppEngagePublishClient.lastRecommendation ?: AppEngagePublishClient.lastStatus)
    }

    @Test
    fun anEntryThatIsNotAMapFailsTheWholeCluster() {
        // "B" is not a map, so the whole cluster fails with CREATE_FAILED and no featured request
        // is sent, not even for the valid first entry.
        assertTrue(publish("publishFeaturedCluster", mapOf("title" to "A"), "B").startsWith("error CREATE_FAILED:"))
        assertNull(AppEngagePublishClient.lastFeatured)
    }

    @Test
    fun aPublishThatFailsAnswersPublishFailed() {
        AppEngagePublishClient.serviceAvailable = false
        val reply = publish("publishContinuationCluster", mapOf("title" to "A"))
        // The reply joins a fixed prefix with the message of the exception that failed the
        // client's Task.
        assertEquals("error PUBLISH_FAILED: Failed to publish continuation cluster: Engage service is not available", reply)
    }
}

/** The Engage stand-in keeps its state across tests: each test starts with an available, empty service. */
fun resetEngageService() {
    // Some tests switch the service off, which would otherwise carry over into the next test.
    AppEngagePublishClient.serviceAvailable = true
    AppEngagePublishClient.lastFeatured = null
    AppEngagePublishClient.lastRecommendation = null
    AppEngagePublishClient.lastContinuation = null
    AppEngagePublishClient.lastStatus = null
}
