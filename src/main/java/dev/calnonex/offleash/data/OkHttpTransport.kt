package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.api.HttpResponse
import dev.calnonex.offleash.core.api.HttpTransport
import dev.calnonex.offleash.playback.PlaybackDiagnostics
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * [HttpTransport] over [client]: synchronous calls, every status returned as it came, a network
 * failure thrown (OkHttp's IOException).
 *
 * When the system property [SERVER_PROPERTY] is set (e.g. `http://127.0.0.1:8080`), every request
 * goes to its scheme, host and port with the request's own path and query kept; unset, URLs are
 * used as given.
 */
class OkHttpTransport(private val client: OkHttpClient) : HttpTransport {
    override fun get(url: String, headers: Map<String, String>): HttpResponse =
        execute(Request.Builder().url(serverUrl(url)).get(), headers)

    override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse =
        post(url, headers, body, "application/json")

    override fun postForm(url: String, headers: Map<String, String>, formBody: String): HttpResponse =
        post(url, headers, formBody, "application/x-www-form-urlencoded")

    /** The body goes out as the headers' Content-Type, or [defaultType] when they name none. */
    private fun post(url: String, headers: Map<String, String>, body: String, defaultType: String): HttpResponse =
        execute(Request.Builder().url(serverUrl(url)).post(body.toRequestBody((headers["Content-Type"] ?: defaultType).toMediaType())), headers)

    private fun execute(request: Request.Builder, headers: Map<String, String>): HttpResponse {
        headers.forEach { (name, value) -> request.header(name, value) }
        return client.newCall(request.build()).execute().use { HttpResponse(it.code, it.body?.string().orEmpty()) }
    }

    private fun serverUrl(url: String): HttpUrl {
        val parsed = url.toHttpUrl()
        val server = System.getProperty(SERVER_PROPERTY)?.toHttpUrl() ?: return parsed
        return parsed.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
    }

    companion object {
        /** The one setting that points the app's servers at another host, e.g. a local stand-in. */
        const val SERVER_PROPERTY = "offleash.server"
    }
}

/**
 * Shared OkHttp client. Google video GETs pass through [RangeInterceptor], which shapes them
 * using the per-URL [StreamWindowStore] window and reports every load to [diagnostics].
 */
fun buildSharedClient(
    diagnostics: PlaybackDiagnostics,
    streamWindows: StreamWindowStore = StreamWindowStore(),
): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(20, TimeUnit.SECONDS)
    // Whole-call deadline so a hung request cannot stall its caller indefinitely.
    .callTimeout(60, TimeUnit.SECONDS)
    .addInterceptor(
        RangeInterceptor(
            windowStore = streamWindows,
            onGoogleVideoResponse = { code, host, shape ->
                diagnostics.recordStreamLoad(code, host, shape)
            },
        ),
    )
    .build()
