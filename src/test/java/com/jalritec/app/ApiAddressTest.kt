/*
 * Renders AppUpdatePrompt with jalritec.api pointing at a local MockWebServer and checks that the
 * update request reaches that server at the expected path.
 */
package com.jalritec.app

import androidx.compose.ui.test.junit4.createComposeRule
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The `jalritec.api` property moves the update check (derived from the base URL) to that server. */
@RunWith(RobolectricTestRunner::class)
class ApiAddressTest {
    @get:Rule
    val compose = createComposeRule()
    private val server = MockWebServer()

    @Before
    fun start() {
        // The 404 is queued before start, so the first request gets it; only the request's path is
        // checked, not how the prompt handles the reply.
        server.enqueue(MockResponse().setResponseCode(404))
        server.start()
        // The expected path has no /api/v1 prefix, so the update address is built from this URL
        // with that segment dropped.
        System.setProperty("jalritec.api", server.url("/api/v1/").toString())
    }

    @After
    fun stop() {
        System.clearProperty("jalritec.api")
        server.shutdown()
    }

    @Test
    fun theUpdateCheckGoesToTheConfiguredBackend() {
        compose.setContent { AppUpdatePrompt() }
        // takeRequest waits up to 15 seconds and returns null on a timeout, which the next
        // assertion reports.
        val request = server.takeRequest(15, TimeUnit.SECONDS)
        assertNotNull("no request reached the configured backend", request)
        assertEquals("/android-updates/com.jalritec.app.json", request!!.path)
    }
}
