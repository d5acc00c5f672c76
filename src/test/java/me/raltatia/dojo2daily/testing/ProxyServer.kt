/*
 * Puts a MockWebServer in front of another server so a test can change chosen replies. Each
 * request goes first to the override callback together with a running count. If the callback
 * returns a response, that response is sent as it is. If it returns null, the request is replayed
 * against the target with OkHttp, and the target's status and body come back labelled as JSON.
 */
package me.raltatia.dojo2daily.testing

import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * A server in front of the stand-in server: [override] answers a request itself (given how many
 * requests it has seen) or returns null to pass it on unchanged.
 */
class ProxyServer(target: String, override: (RecordedRequest, Int) -> MockResponse?) {
    private val client = OkHttpClient()
    /**
     * Counts every request, including the ones the override answers; the first request sees 0.
     */
    private var seen = 0
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                override(request, seen++)?.let { return it }
                // The body is read before forwarding; GET and DELETE are sent without one, since
                // OkHttp refuses a body on GET.
                val body = request.body.readUtf8()
                // Host and Content-Length are dropped so that OkHttp sets them for the target
                // rather than for this proxy.
                val forwarded = Request.Builder()
                    .url(target.trimEnd('/') + request.path)
                    .headers(request.headers.toMap().filterKeys { it.lowercase() != "host" && it.lowercase() != "content-length" }.toHeaders())
                    .method(request.method!!, if (request.method in setOf("GET", "DELETE")) null else body.toRequestBody("application/json".toMediaTypeOrNull()))
                    .build()
                client.newCall(forwarded).execute().use { response ->
                    return MockResponse().setResponseCode(response.code).setBody(response.body?.string().orEmpty())
                        .setHeader("Content-Type", "application/json")
                }
            }
        }
        // Started inside apply, so url below is already bound when the constructor returns.
        start()
    }

    val url: String = server.url("/").toString()

    fun shutdown() = server.shutdown()
}
