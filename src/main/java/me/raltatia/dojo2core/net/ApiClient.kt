package me.raltatia.dojo2core.net

import java.util.concurrent.TimeUnit

import me.raltatia.dojo2core.kernel.log.DojoLogger

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Foundation factory for Retrofit-backed API clients.
 *
 * Callers pass minimal configuration (base URL, API-key provider lambda,
 * and a [DojoLogger]). The factory assembles the OkHttpClient + Retrofit
 * pipeline and returns the typed service interface:
 *
 * ```kotlin
 * val service = ApiClient.build<DojoApiService>(
 *     baseUrl = prefs.serverUrl,
 *     apiKeyProvider = { prefs.apiKey },
 *     logger = DojoLogger.default,
 *     bodyLogging = BuildConfig.DEBUG,    // caller decides via BuildConfig
 * )
 * ```
 *
 */
object ApiClient {

    /**
     * Normalise a user-supplied base URL to the form Retrofit expects:
     * trailing-slash-terminated.
     */
    fun normaliseBaseUrl(baseUrl: String): String =
        baseUrl.trimEnd('/') + "/"

    /**
     * Build a Retrofit service client for the given Retrofit service interface.
     *
     * @param baseUrl          The server URL (trailing slash is added automatically).
     * @param apiKeyProvider   Lambda returning the current X-API-Key value.
     *                         Returning blank is allowed — the interceptor logs
     *                         a warning but still sends the request (the server
     *                         side decides whether the call is authorised).
     * @param logger           Instance to route HTTP log lines through; defaults
     *                         to [DojoLogger.default].
     * @param bodyLogging      Whether OkHttp should log full request/response bodies.
     * @param converterFactory Optional [Converter.Factory] to prepend to the
     *                         Retrofit pipeline before the JSON converter.
     *                         Defaults to [ValueClassConverterRegistry.empty].
     */
    inline fun <reified T : Any> build(
        baseUrl: String,
        noinline apiKeyProvider: () -> String?,
        logger: DojoLogger? = null,
        bodyLogging: Boolean,
        converterFactory: Converter.Factory = ValueClassConverterRegistry.empty,
    ): T {
        val retrofit = Retrofit.Builder()
            .baseUrl(normaliseBaseUrl(baseUrl))
            .client(buildHttpClient(apiKeyProvider, logger, bodyLogging))
            .addConverterFactory(converterFactory)
            .addConverterFactory(wireJson.asConverterFactory("application/json".toMediaType()))
            .build()
        // T must be an interface; Retrofit's create throws IllegalArgumentException for anything
        // else. Reified T is what makes T::class.java available here.
        return retrofit.create(T::class.java)
    }

    /**
     * Build an OkHttpClient with the Dojo₂ interceptor chain wired up. Exposed
     * separately from [build] so advanced callers (or tests) can construct the
     * client directly.
     */
    fun buildHttpClient(
        apiKeyProvider: () -> String?,
        logger: DojoLogger?,
        bodyLogging: Boolean,
    ): OkHttpClient {
        // Application interceptors run in the order added, so the logging interceptor sees the
        // request after the key header has been attached. Connect is capped at 15 s and each read
        // at 30 s; other timeouts keep OkHttp defaults.
        return OkHttpClient.Builder()
            .addInterceptor(ApiKeyInterceptor(apiKeyProvider, logger))
            .addInterceptor(
                HttpLoggingInterceptor { message -> (logger ?: DojoLogger.default).debug("HTTP", message) }.apply {
                    // NONE logs nothing at all, not even status lines. The redacted name matches
                    // ApiKeyInterceptor's default header, which is the one used here.
                    level = if (bodyLogging) HttpLoggingInterceptor.Level.BODY
                                            else HttpLoggingInterceptor.Level.NONE
                    // Redact the X-API-Key header from logs so debug builds never
                    // expose the credential.
                    redactHeader("X-API-Key")
                },
            )
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
