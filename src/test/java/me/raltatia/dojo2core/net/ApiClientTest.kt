package me.raltatia.dojo2core.net

import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApiClientTest {
    private val server = MockWebServer().apply { start() }

    @After fun stop() = server.shutdown()

    private fun call(path: String, key: String?) {
        val client = ApiClient.buildHttpClient({ key }, null, bodyLogging = false)
        server.enqueue(MockResponse().setBody("{}"))
        client.newCall(Request.Builder().url(server.url(path)).build()).execute().close()
    }

    @Test
    fun `the key header goes on api calls but not on health, nor when the key is blank`() {
        call("/api/vault/v1/daily", "k1")
        assertEquals("k1", server.takeRequest().getHeader("X-API-Key"))
        call("/api/vault/v1/health", "k1")
        assertNull(server.takeRequest().getHeader("X-API-Key"))
        call("/api/health", "k1")
        assertEquals("k1", server.takeRequest().getHeader("X-API-Key"))
        call("/api/vault/v1/daily", " ")
        assertNull(server.takeRequest().getHeader("X-API-Key"))
    }

    @Test
    fun `base url gets one trailing slash`() {
        assertEquals("http://h/api/", ApiClient.normaliseBaseUrl("http://h/api///"))
        assertEquals("http://h/", ApiClient.normaliseBaseUrl("http://h"))
    }
}
