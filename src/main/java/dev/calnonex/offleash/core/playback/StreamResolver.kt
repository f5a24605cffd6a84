package dev.calnonex.offleash.core.playback

import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NoPlayableStream
import dev.calnonex.offleash.core.error.ParseFailure
import dev.calnonex.offleash.core.error.PlayerRefused
import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.parse.asObj
import dev.calnonex.offleash.core.parse.int
import dev.calnonex.offleash.core.parse.long
import dev.calnonex.offleash.core.parse.obj
import dev.calnonex.offleash.core.parse.str
import dev.calnonex.offleash.core.parse.textOf
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Turns the raw InnerTube `/player` JSON into a single playable audio stream.
 * Every failure mode is thrown as a typed error ([ParseFailure], [ContextRejected],
 * [PlayerRefused], [NoPlayableStream]) so the UI can show an honest reason.
 *
 * Audio formats are picked by bitrate, with audio/mp4 preferred over other containers
 * at equal bitrate. Picking nothing playable throws [NoPlayableStream]; never a half-result.
 */
object StreamResolver {

    /** Resolve a stream per [quality]; throws a typed error when nothing is playable. */
    fun resolve(playerResponseJson: String, quality: QualityPreference = QualityPreference.HIGH): StreamInfo {
        // Defensive parse — corrupt/empty/HTML body must surface as a typed ParseFailure, never crash.
        val root = try {
            // asObj yields null for valid JSON that is not an object, such as an array or a bare
            // string; the elvis below turns that into ParseFailure as well.
            Json.parseToJsonElement(playerResponseJson).asObj()
        } catch (e: Exception) {
            throw ParseFailure("player response was not valid JSON (${e::class.java.simpleName})")
        } catch (e: Throwable) {
            // An Error while parsing a pathological body is surfaced as ParseFailure too.
            throw ParseFailure("player response could not be read (${e::class.java.simpleName})")
        } ?: throw ParseFailure("player response was not a JSON object")

        // Server-level error.
        root.obj("error")?.let { throw ContextRejected(it.str("message") ?: "unknown server error") }

        // playabilityStatus gate.
        val ps = root.obj("playabilityStatus")
        // A missing playabilityStatus gives a null status, which is not "OK", so the response is
        // refused rather than treated as playable.
        val status = ps.str("status")
        if (status != "OK") {
            // Reason sources are tried in order: the plain reason, the error screen's reason, then
            // its subreason, then the bare status code.
            val raw = ps.str("reason")
                ?: textOf(ps.obj("errorScreen").obj("playerErrorMessageRenderer").obj("reason"))
                ?: textOf(ps.obj("errorScreen").obj("playerErrorMessageRenderer").obj("subreason"))
                ?: status ?: "unknown"
            // Tag login-gated refusals so the status code stays visible in the reason.
            val reason = if (status == "LOGIN_REQUIRED" && !raw.contains("LOGIN_REQUIRED", ignoreCase = true)) {
                "$raw (LOGIN_REQUIRED)"
            } else {
                raw
            }
            throw PlayerRefused(reason)
        }

        // A response with an OK status but no streamingData still yields NoPlayableStream.
        val streaming = root.obj("streamingData") ?: throw NoPlayableStream()
        // Progressive (formats) + adaptive (adaptiveFormats) combined.
        val formats = buildList {
            // Progressive formats are listed before adaptive ones, and sortedWith is stable, so on
            // a full tie the progressive format wins.
            listOf("formats", "adaptiveFormats").forEach { key ->
                (streaming[key] as? JsonArray)?.forEach { el -> el.asObj()?.let(::add) }
            }
        }

        // Keep only formats with a usable direct url=; a format whose url is missing or blank is
        // unplayable here.
        val playable = formats.filter { !it.str("url").isNullOrBlank() }
        // Checking emptiness here guarantees the pool is non-empty, so first() in selectFormat
        // cannot throw.
        if (playable.isEmpty()) throw NoPlayableStream()

        // Prefer audio mimeType formats ("audio/..."). Fall back to all playable formats only if no
        // pure audio track exists.
        val audioOnly = playable.filter { it.str("mimeType")?.startsWith("audio/", ignoreCase = true) == true }
        val pool = if (audioOnly.isNotEmpty()) audioOnly else playable

        val chosen = selectFormat(pool, quality)

        // The `!!` on url cannot fail, because every pool entry passed the non-blank url filter.
        return StreamInfo(
            url = chosen.str("url")!!,
            mimeType = chosen.str("mimeType").orEmpty(),
            bitrate = (chosen.int("bitrate") ?: 0).coerceAtLeast(0),
            contentLength = chosen.long("contentLength")?.coerceAtLeast(0L),
            approxDurationMs = chosen.long("approxDurationMs")?.coerceAtLeast(0L),
        )
    }

    /**
     * Pick one format from the (already-filtered) pool per the [quality] preference.
     *
     *  - HIGH: the pool's highest bitrate.
     *  - BALANCED: the highest bitrate at or under [BALANCED_CAP_BPS]; if every stream is above the
     *    cap, the highest bitrate overall.
     *  - LOW: the highest bitrate at or under [LOW_CAP_BPS]; if nothing is that low, the lowest
     *    available.
     */
    private fun selectFormat(pool: List<JsonObject>, quality: QualityPreference): JsonObject {
        return when (quality) {
            QualityPreference.HIGH -> pool.sortedWith(BEST_FIRST).first()
            QualityPreference.BALANCED -> {
                // A missing bitrate counts as 0, so it always falls under the cap but sorts last
                // among higher bitrates.
                val under = pool.filter { (it.int("bitrate") ?: 0) <= BALANCED_CAP_BPS }
                (if (under.isNotEmpty()) under else pool).sortedWith(BEST_FIRST).first()
            }
            QualityPreference.LOW -> {
                val under = pool.filter { (it.int("bitrate") ?: 0) <= LOW_CAP_BPS }
                if (under.isNotEmpty()) {
                    under.sortedWith(BEST_FIRST).first()
                } else {
                    pool.sortedWith(LOWEST_FIRST).first()
                }
            }
        }
    }

    /**
     * With bitrates of 48k, 128k and 256k, HIGH picks 256k, BALANCED picks 128k and LOW picks 48k;
     * with only 128k and 256k, LOW picks 128k.
     */
    private const val BALANCED_CAP_BPS = 160_000 // bits/s
    private const val LOW_CAP_BPS = 80_000       // bits/s

    /** Greater bitrate first; equal bitrate → audio/mp4 preferred (the tie-break). */
    private val BEST_FIRST = compareByDescending<JsonObject> { it.int("bitrate") ?: 0 }
        .thenBy { if (it.str("mimeType")?.startsWith("audio/mp4", ignoreCase = true) == true) 0 else 1 }

    /** Lower bitrate first; equal bitrate → audio/mp4 preferred. */
    private val LOWEST_FIRST = compareBy<JsonObject> { it.int("bitrate") ?: 0 }
        .thenBy { if (it.str("mimeType")?.startsWith("audio/mp4", ignoreCase = true) == true) 0 else 1 }
}
