/*
 * Tests the network layer against a MockWebServer. It covers when the API key header is sent,
 * value classes as path and query values, error-body parsing and HTTP error mapping, Retry-After
 * parsing, base URL normalising, and rebindApiOrNull. JUnit makes a new instance for each test, so
 * each test starts its own server, and stop shuts it down afterwards.
 */
package me.raltatia.dojo2core.net

import kotlinx.coroutines.runBlocking
import me.raltatia.dojo2core.kernel.settings.CoreSettings
import me.raltatia.dojo2core.platform.shell.rebindApiOrNull
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Converter
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * An inline class used as both a path and a query type. The registry below maps it to its string.
 */
@JvmInline value class DayKey(val value: String)

/**
 * Has no converter and sits under the fail-fast package prefix, so the registry must refuse it.
 */
class Unregistered

interface DayApi {
    @GET("days/{day}") suspend fun day(@Path("day") day: DayKey, @Query("from") from: DayKey): Map<String, String>
}

class ApiClientTest {
    private val server = MockWebServer().apply { start() }

    @After fun stop() = server.shutdown()

    /**
     * Builds a fresh client with the given key supplier and queues a "{}" response before each
     * request. The response is closed because only the recorded request is checked.
     */
    private fun call(path: String, key: String?) {
        val client = ApiClient.buildHttpClient({ key }, null, bodyLogging = false)
        server.enqueue(MockResponse().setBody("{}"))
        client.newCall(Request.Builder().url(server.url(path)).build()).execute().close()
    }

    @Test
    fun `the key header goes on api calls but not on health, nor when the key is blank`() {
        // The key is sent on a vault API path.
        call("/api/vault/v1/daily", "k1")
        assertEquals("k1", server.takeRequest().getHeader("X-API-Key"))
        // The vault health path goes without the key.
        call("/api/vault/v1/health", "k1")
        assertNull(server.takeRequest().getHeader("X-API-Key"))
        // /api/health is not the excluded health path, so it still carries the key.
        call("/api/health", "k1")
        assertEquals("k1", server.takeRequest().getHeader("X-API-Key"))
        // A blank key such as " " sends no header at all.
        call("/api/vault/v1/daily", " ")
        assertNull(server.takeRequest().getHeader("X-API-Key"))
    }

    @Test
    fun `value classes go out as path and query values through the registry`(): Unit = runBlocking {
        val registry = ValueClassConverterRegistry(
            mapOf(DayKey::class.java to Converter<DayKey, String> { it.value }),
            failFastPackagePrefix = "me.raltatia",
        )
        // The registry is passed as the converter factory, so DayKey arguments become their string
        // values.
        val api = ApiClient.build<DayApi>(server.url("/api").toString(), { "k" }, bodyLogging = false, converterFactory = registry)
        server.enqueue(MockResponse().setBody("""{"ok":"yes","extra":"x"}"""))
        // The extra field in the body does not stop the map from being read.
        assertEquals("yes", api.day(DayKey("2026-12-17"), DayKey("2026-12-01"))["ok"])
        // Both the path value and the query value appear as the raw date strings.
        assertEquals("/api/days/2026-12-17?from=2026-12-01", server.takeRequest().path)

        // A value class that reaches the registry boxed is converted by its entry; an unregistered
        // type under the fail-fast prefix is refused, any other type is left to the next factory.
        val retrofit = retrofit2.Retrofit.Builder().baseUrl(server.url("/")).build()
        @Suppress("UNCHECKED_CAST")
        val converter = registry.stringConverter(DayKey::class.java, emptyArray(), retrofit) as Converter<DayKey, String>
        assertEquals("2026-12-17", converter.convert(DayKey("2026-12-17")))
        // An unregistered type under the prefix throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { registry.stringConverter(Unregistered::class.java, emptyArray(), retrofit) }
        // A type outside the prefix gets null, which lets Retrofit try the next factory.
        assertNull(registry.stringConverter(String::class.java, emptyArray(), retrofit))
    }

    @Test
    fun `error bodies give their detail and codes map to their error kinds`() {
        assertEquals("not found", parseErrorDetail("""{"detail":"not found"}"""))
        // The msg of each object in a detail list is joined with "; ", and the non-object 3 is
        // skipped.
        assertEquals("a; b", parseErrorDetail("""{"detail":[{"msg":"a"},{"msg":"b"},3]}"""))
        assertEquals("bad", parseErrorDetail("""{"detail":{"message":"bad"}}"""))
        // A body that is not JSON, or a detail that is a number, gives no detail.
        assertNull(parseErrorDetail("<html>"))
        assertNull(parseErrorDetail("""{"detail":5}"""))

        // 403 maps to Unauthorized and carries the parsed detail.
        assertEquals(HttpError.Unauthorized(403, "no"), mapHttpError(403, """{"detail":"no"}"""))
        // 429 keeps the retry value, here 7. An empty body gives a null detail.
        assertEquals(HttpError.RateLimited(429, null, 7), mapHttpError(429, null, 7))
        assertEquals(HttpError.Conflict(409, null), mapHttpError(409, ""))
        // 404 drops the retry value it was given.
        assertEquals(HttpError.NotFound(404, null), mapHttpError(404, null, 7))
        assertEquals(HttpError.ClientError(422, "x"), mapHttpError(422, """{"detail":"x"}"""))
        assertEquals(HttpError.ServerError(503, null), mapHttpError(503, null))
    }

    @Test
    fun `retry-after is read as seconds and anything else is null`() {
        val client = ApiClient.buildHttpClient({ "k" }, null, bodyLogging = false)
        // Queues a 429 that has the header only when a value is given, then parses that response.
        fun retryAfter(value: String?): Long? {
            server.enqueue(MockResponse().setResponseCode(429).apply { if (value != null) setHeader("Retry-After", value) })
            return client.newCall(Request.Builder().url(server.url("/x")).build()).execute().use { parseRetryAfter(it) }
        }
        // Surrounding spaces are trimmed. Negative values, HTTP dates and a missing header all
        // give null.
        assertEquals(120L, retryAfter(" 120 "))
        assertNull(retryAfter("-1"))
        assertNull(retryAfter("Wed, 21 Oct 2015 07:28:00 GMT"))
        assertNull(retryAfter(null))
    }

    @Test
    fun `base url gets one trailing slash`() {
        // Several trailing slashes become one, and a bare host gains one.
        assertEquals("http://h/api/", ApiClient.normaliseBaseUrl("http://h/api///"))
        assertEquals("http://h/", ApiClient.normaliseBaseUrl("http://h"))
    }

    @Test
    fun `an api is rebound only with a usable server url, and reads the current key`() {
        // A fake builder returns the url and key supplier as a pair, and throws for any url not
        // starting with http.
        val build = { url: String, key: () -> String? -> if (url.startsWith("http")) url to key else throw IllegalArgumentException(url) }
        // A blank url gives null. So does "::bad", where the builder throws.
        assertNull(rebindApiOrNull(CoreSettings(serverUrl = " "), build = build))
        assertNull(rebindApiOrNull(CoreSettings(serverUrl = "::bad"), build = build))
        val (url, key) = rebindApiOrNull(CoreSettings(serverUrl = "http://127.0.0.1:1", apiKey = "k"), build = build)!!
        assertEquals("http://127.0.0.1:1", url)
        // key() reads the settings' apiKey when called.
        assertEquals("k", key())
        // Default settings also give null.
        assertTrue(rebindApiOrNull(CoreSettings(), build = build) == null)
    }
}
