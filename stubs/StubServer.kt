// Replacement for the app's outside servers: one in-process HTTP server on a free 127.0.0.1 port
// answering the music API (/youtubei/v1/...), timed lyrics (/api/get), the Spotify embed page
// (/embed/playlist/{id}), the audio streams (/videoplayback, with Range) and artwork (/art/...),
// all built from stubs/catalogue.json. Point the app at it with the system property
// `offleash.server` = [StubServer.baseUrl].
package offleash.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Serves every request from one catalogue loaded by start, which must run before baseUrl, stop or
 * any request. Each request has its query decoded and any POST body parsed as JSON, gets a 503
 * while failWhen holds, and is then routed by path to Answers, a generated WAV or a solid PNG; any
 * exception becomes a 400 INVALID_ARGUMENT answer. Stream bytes are cached per track and rate, and
 * artwork per colour and size. Each track's tone is 220 Hz raised by its catalogue index modulo 12
 * in semitones. sendBytes sends the whole body with 200 or one Range slice with 206, ignores any
 * other Range form, and gives 416 past the end.
 */
class StubServer(private val catalogueFile: File = File("stubs/catalogue.json")) {

    /** Tracks the server refuses: their player answer is UNPLAYABLE and their stream answers 403. */
    val refusedVideoIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** While this holds for a request (its path, and its JSON body if any), the server answers 503. */
    @Volatile var failWhen: (path: String, body: JsonObject?) -> Boolean = { _, _ -> false }

    lateinit var baseUrl: String
        private set

    private lateinit var http: HttpServer
    private lateinit var executor: ExecutorService
    private lateinit var catalogue: Catalogue
    private lateinit var answers: Answers
    private val bytesCache = ConcurrentHashMap<String, ByteArray>()

    fun start(): StubServer {
        catalogue = Catalogue.load(catalogueFile)
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        baseUrl = "http://127.0.0.1:${http.address.port}"
        answers = Answers(catalogue, baseUrl)
        executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        http.executor = executor
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                // A malformed request (bad JSON, bad token): the API's own invalid-argument answer.
                send(exchange, 400, JSON, errorJson(400, "Request contains an invalid argument.", "INVALID_ARGUMENT").toString())
            } finally {
                exchange.close()
            }
        }
        http.start()
        return this
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val body = if (ex.requestMethod == "POST") Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject else null
        if (failWhen(path, body)) return send(ex, 503, JSON, errorJson(503, "The service is currently unavailable.", "UNAVAILABLE").toString())
        when {
            path.startsWith("/youtubei/v1/") && body != null -> {
                val answer = answers.youtubei(path.removePrefix("/youtubei/v1/"), body, refusedVideoIds)
                if (answer != null) send(ex, 200, JSON, answer.toString())
                else send(ex, 404, JSON, errorJson(404, "Requested entity was not found.", "NOT_FOUND").toString())
            }
            path == "/api/get" -> {
                val (status, answer) = answers.lrclib(query["track_name"], query["artist_name"], query["duration"]?.toIntOrNull())
                send(ex, status, JSON, answer.toString())
            }
            path.startsWith("/embed/playlist/") -> {
                val (status, html) = answers.spotifyEmbed(path.removePrefix("/embed/playlist/"))
                send(ex, status, "text/html; charset=utf-8", html)
            }
            path == "/videoplayback" -> {
                val song = catalogue.song[query["id"]]
                val rate = query["rate"]?.toIntOrNull()
                when {
                    song == null || rate !in SAMPLE_RATES -> send(ex, 404, "text/plain", "no such stream")
                    song.videoId in refusedVideoIds -> send(ex, 403, "text/plain", "stream refused")
                    else -> {
                        // A tone of its own for each track, a semitone apart.
                        val tone = 220.0 * Math.pow(2.0, (catalogue.songs.indexOf(song) % 12) / 12.0)
                        sendBytes(ex, "audio/wav", bytesCache.getOrPut("${song.videoId}@$rate") { wavTone(rate!!, tone) })
                    }
                }
            }
            path.startsWith("/art/") && path.endsWith(".png") -> {
                val color = catalogue.colorOf(path.removePrefix("/art/").removeSuffix(".png"))
                val size = (query["size"]?.toIntOrNull() ?: 120).coerceIn(1, 1024)
                if (color == null) send(ex, 404, "text/plain", "no such image")
                else sendBytes(ex, "image/png", bytesCache.getOrPut("$color@$size") { solidPng(size, color) })
            }
            else -> send(ex, 404, JSON, errorJson(404, "Not found", "NOT_FOUND").toString())
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (ex.requestMethod != "HEAD") ex.responseBody.write(bytes)
    }

    /** Whole (200) or one `Range: bytes=a-b` / `a-` / `-n` slice (206 with Content-Range); HEAD sends headers only. */
    private fun sendBytes(ex: HttpExchange, type: String, bytes: ByteArray) {
        val total = bytes.size.toLong()
        var start = 0L
        var end = total - 1
        val range = ex.requestHeaders.getFirst("Range")?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        if (range != null) {
            val (from, to) = range.destructured
            if (from.isEmpty()) {
                start = (total - to.toLong()).coerceAtLeast(0)
            } else {
                start = from.toLong()
                if (to.isNotEmpty()) end = minOf(to.toLong(), total - 1)
            }
            if (start >= total || start > end) {
                ex.responseHeaders.set("Content-Range", "bytes */$total")
                ex.sendResponseHeaders(416, -1)
                return
            }
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/$total")
        }
        val status = if (range != null) 206 else 200
        val length = end - start + 1
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", length.toString())
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, length)
            ex.responseBody.write(bytes, start.toInt(), length.toInt())
        }
    }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
    }
}
