package me.raltatia.dojo2core.net

import me.raltatia.dojo2core.kernel.log.DojoLogger

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that injects the `X-API-Key` header on every API request.
 *
 * The lambda form lets the consumer re-read their key on every call, so a
 * change in preferences is reflected immediately without needing a rebuilt
 * Retrofit instance.
 *
 * When [apiKeyProvider] returns a null, empty or blank string the interceptor
 * logs a warning and forwards the request **without** the header — the
 * server-side auth layer will decide whether the call is authorised.
 *
 * Health-check paths (`/health` or ending in `/v1/health`) are always forwarded
 * without the key.
 */
class ApiKeyInterceptor(
    private val apiKeyProvider: () -> String?,
    private val logger: DojoLogger? = null,
    private val headerName: String = DEFAULT_HEADER_NAME,
    private val skipPath: String = DEFAULT_SKIP_PATH,
) : Interceptor {

    private companion object {
        const val TAG = "ApiKeyInterceptor"
        const val DEFAULT_HEADER_NAME = "X-API-Key"
        const val DEFAULT_SKIP_PATH = "/health"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        // Only an exact "/health" or a path ending in "/v1/health" (e.g. "/api/v1/health") is
        // skipped; "/api/health" still gets the key. The provider is not called for skipped paths.
        if (path == skipPath || path.endsWith("/v1$skipPath")) {
            return chain.proceed(request)
        }
        // Called on every request, so a changed key applies on the next call.
        val key = apiKeyProvider()
        if (key.isNullOrBlank()) {
            (logger ?: DojoLogger.default).warn(
                TAG, "API key is missing or blank — sending unauthenticated request to $path"
            )
            return chain.proceed(request)
        }
        // addHeader appends rather than replaces, so any existing header with this name stays on
        // the request.
        val authed = request.newBuilder()
            .addHeader(headerName, key)
            .build()
        return chain.proceed(authed)
    }
}
