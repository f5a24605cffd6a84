package dev.calnonex.offleash.playback

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import dev.calnonex.offleash.data.StreamFetchShape
import java.net.Inet6Address
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory, user-viewable playback diagnostics: what happened during the last playback attempt —
 * the service's state, the resolver outcome, the format chosen, the stream requests' statuses, and
 * any playback error — rendered as text the user can copy.
 */
class PlaybackDiagnostics {
    private val lock = Any()
    private val lines: MutableList<String> = mutableListOf()

    // The buffered lines as a collectable StateFlow, republished on every added line.
    private val _snapshot = MutableStateFlow<List<String>>(emptyList())
    val snapshot: StateFlow<List<String>> = _snapshot.asStateFlow()

    /**
     * Neither serviceRunning nor networkSummary is cleared by startAttempt, so both carry over
     * into later attempts.
     */
    @Volatile var serviceRunning: Boolean? = null; private set
    @Volatile var resolverOutcome: String? = null; private set
    @Volatile var chosenFormat: String? = null; private set
    @Volatile var streamHost: String? = null; private set
    @Volatile var embeddedIpFamily: String? = null; private set
    @Volatile var firstFetchStatus: Int? = null; private set
    /**
     * Count of stream fetches the player made during the current attempt (reset with the rest at
     * [startAttempt]).
     */
    @Volatile var streamLoadCount: Int = 0; private set
    @Volatile var playerError: String? = null; private set
    /**
     * A passive network snapshot (transport + whether the device holds a global IPv6 address).
     * Record only; [recordNetworkFrom] never throws into the caller.
     */
    @Volatile var networkSummary: String? = null; private set

    /** The chronological, timestamped event lines, oldest first. */
    fun lines(): List<String> = synchronized(lock) { lines.toList() }

    /** The rendered text the user copies. */
    fun renderText(): String =
        lines().takeIf { it.isNotEmpty() }?.joinToString("\n")
            ?: "No playback attempt recorded yet. Play a track, or tap Test playback."

    /** Resets everything for a fresh attempt and records [label] as the attempt header. */
    fun startAttempt(label: String) {
        synchronized(lock) {
            // Clearing and writing the header under one lock keeps a concurrent log line from
            // landing before the attempt header.
            lines.clear()
            resolverOutcome = null; chosenFormat = null; streamHost = null
            embeddedIpFamily = null; firstFetchStatus = null; streamLoadCount = 0; playerError = null
            addLocked("attempt", label)
        }
    }

    /** A generic timestamped event in [stage]. */
    fun log(stage: String, detail: String) = synchronized(lock) { addLocked(stage, detail) }

    fun recordServiceRunning(running: Boolean) {
        serviceRunning = running
        log("service", if (running) "PlaybackService running" else "PlaybackService stopped")
    }

    fun recordResolverOutcome(contextClientName: String, contextClientVersion: String, exceptionClass: String?) {
        // A null exceptionClass means the resolver succeeded.
        val outcome = exceptionClass?.let { "$it (context $contextClientName $contextClientVersion)" }
            ?: "OK (context $contextClientName $contextClientVersion)"
        resolverOutcome = outcome
        log("resolver", outcome)
    }

    fun recordRoadAttempt(road: String, outcome: String) = log("road", "$road $outcome")

    fun recordChosenFormat(mimeType: String, bitrate: Int, url: String) {
        val host = streamHost(url)
        val embedded = embeddedIpFamily(url)
        chosenFormat = "$mimeType, $bitrate bps"
        streamHost = host
        embeddedIpFamily = embedded
        log("format", "$mimeType bitrate=$bitrate host=$host embedded-ip=$embedded")
    }

    fun recordFirstFetch(status: Int, host: String, shape: StreamFetchShape) {
        firstFetchStatus = status
        log("first-fetch", "HTTP $status host=$host range=${shape.range} ua=${shape.userAgent} ae=${shape.acceptEncoding}")
    }

    /**
     * Counts and logs one stream fetch; the first one is also recorded via [recordFirstFetch].
     */
    fun recordStreamLoad(status: Int, host: String, shape: StreamFetchShape) {
        // Increment and read happen under the lock, so concurrent loads get distinct numbers and
        // exactly one of them sees 1.
        val n = synchronized(lock) { streamLoadCount += 1; streamLoadCount }
        // The first-fetch line is written before that fetch's load line.
        if (n == 1) recordFirstFetch(status, host, shape)
        log("load", streamLoadLine(n, status, host, shape))
    }

    /** One probe of a window size. */
    fun recordProbeWindow(pair: Int, pairs: Int, contextName: String, windowBytes: Long, status: Int?, exceptionClass: String?) =
        log("probe-window", probeWindowLine(pair, pairs, contextName, windowBytes, status, exceptionClass))

    /** The winning window size once found. */
    fun recordWinningWindow(windowBytes: Long) = log("window", winningWindowLine(windowBytes))

    fun recordPlayerError(errorCode: Int, exceptionClass: String, rootCauseClasses: List<String>) {
        val text = "errorCode=$errorCode exception=$exceptionClass causes=${rootCauseClasses.joinToString(" -> ")}"
        playerError = text
        log("player-error", text)
    }

    /** A passive network snapshot (record only — see [networkSummary]). */
    fun recordNetworkSummary(summary: String) {
        networkSummary = summary
        log("network", summary)
    }

    fun recordReady() = log("player", "STATE_READY")

    /**
     * Captures the passive network snapshot from [ConnectivityManager]'s active network, its link
     * properties and capabilities, swallowing any failure (a diagnostic must never throw into playback).
     */
    fun recordNetworkFrom(context: Context) {
        recordNetworkSummary(
            try {
                val cm = context.getSystemService(ConnectivityManager::class.java)
                // Every step uses safe calls, so a missing service or network gives
                // transport=unknown and globalIPv6=false rather than an exception.
                val active = cm?.activeNetwork
                val caps = active?.let { cm?.getNetworkCapabilities(it) }
                val transport = when {
                    caps == null -> "unknown"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                    else -> "other"
                }
                val hasGlobalIpv6 = active?.let { cm?.getLinkProperties(it) }
                    ?.linkAddresses.orEmpty().any {
                        val address = it.address
                        // Link-local and loopback addresses are excluded; any other IPv6 address
                        // counts as global here.
                        address is Inet6Address && !address.isLinkLocalAddress && !address.isLoopbackAddress
                    }
                "transport=$transport globalIPv6=$hasGlobalIpv6"
            } catch (t: Exception) {
                "unavailable (${t.javaClass.simpleName})"
            },
        )
    }

    private fun addLocked(stage: String, detail: String) {
        // A new formatter per line avoids sharing a SimpleDateFormat, which is not thread-safe;
        // Locale.US fixes the digits.
        val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        lines.add("$ts  $stage: $detail")
        // With a cap of 200, the 201st line drops the oldest, so a long attempt can lose its own
        // header line.
        while (lines.size > MAX_LOG_LINES) lines.removeAt(0)
        // Publishes a copy, so collectors never hold the list that is being mutated.
        _snapshot.value = lines.toList()
    }

    companion object {
        /** Oldest lines are dropped beyond this count. */
        const val MAX_LOG_LINES = 200
    }
}

/**
 * Classifies the resolved-stream host without retaining the URL or token.
 */
fun streamHost(url: String): String =
    try {
        URI(url).host
    } catch (_: Exception) {
        null
    } ?: "unknown"

fun embeddedIpFamily(url: String): String {
    val ipa = url.queryParam("")
    if (ipa.isNullOrBlank()) return "none"
    return if (':' in ipa) "" else ""
}

/** `bytes=a-b` reduced to a zero-based offset and byte count, or null when malformed. */
fun rangeOffsetAndWindow(range: String): Pair<Long, Long>? {
    val match = BOUNDED_RANGE_PATTERN.matchEntire(range.trim()) ?: return null
    val start = match.groupValues[1].toLongOrNull() ?: return null
    val end = match.groupValues[2].toLongOrNull() ?: return null
    if (end < start) return null
    return start to (end - start + 1)
}

/** Value of the first query parameter called [name]; null when absent or undecodable. */
private fun String.queryParam(name: String): String? {
    for (pair in substringAfter('?', "").split(*charArrayOf())) {
        val idx = pair.indexOf('=')
        if (idx <= 0 || pair.substring(0, idx) != name) continue
        return try {
            URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
        } catch (_: Exception) {
            null
        }
    }
    return null
}

private val BOUNDED_RANGE_PATTERN = Regex("""^bytes=(\d+)-(\d+)$""")

fun streamLoadLine(
    index: Int,
    status: Int,
    host: String,
    shape: StreamFetchShape,
): String {
    val window = rangeOffsetAndWindow(shape.range)
    val offset = window?.first?.toString() ?: "none"
    val bytes = window?.second?.toString() ?: "none"
    return "#$index HTTP $status host=$host offset=$offset window=$bytes" +
        " range=${shape.range}${shape.userAgent}${shape.acceptEncoding}"
}

fun probeWindowLine(
    pair: Int,
    pairs: Int,
    contextName: String,
    windowBytes: Long,
    status: Int?,
    exceptionClass: String?,
): String {
    val last = windowBytes - 1
    val outcome =
        when {
            status != null -> "HTTP $status"
            exceptionClass != null -> "probe failed ($exceptionClass)"
            else -> "probe failed"
        }
    return "pair $pair/$pairs context $contextName window=$windowBytes range=bytes=0-$last $outcome"
}

fun winningWindowLine(windowBytes: Long): String =
    "winner window=$windowBytes range=bytes=0-${windowBytes - 1}" +
        " — player loads of this stream use this window"

fun serviceRunningLabel(running: Boolean?): String =
    when (running) {
        true -> "running"
        false -> "not running"
        null -> "unknown"
    }

/** The raw battery signal → the status line. `true` = the exemption is GRANTED (unrestricted). */
fun batteryStatusLabel(isIgnoringBatteryOptimizations: Boolean): String =
    if (isIgnoringBatteryOptimizations) {
        "unrestricted"
    } else {
        "restricted (battery optimization on)"
    }

fun isIgnoringBatteryOptimizations(context: Context): Boolean =
    try {
        context.getSystemService(PowerManager::class.java)
            ?.isIgnoringBatteryOptimizations(context.packageName)
            ?: false
    } catch (_: Exception) {
        false
    }

fun batteryStatusText(context: Context): String =
    batteryStatusLabel(isIgnoringBatteryOptimizations(context))

fun serviceRunningText(diagnostics: PlaybackDiagnostics): String =
    serviceRunningLabel(diagnostics.serviceRunning)

/** Yes ONLY when the service reports BOTH running and foreground; unknown if the query fails. */
fun foregroundStatusText(context: Context): String =
    try {
        val running =
            context.getSystemService(ActivityManager::class.java)
                ?.getRunningServices(Int.MAX_VALUE)
        val info = running?.firstOrNull { it.service.className == PlaybackService::class.java.name }
        when {
            running == null -> "unknown"
            info == null -> ""
            info.foreground -> "yes"
            else -> ""
        }
    } catch (_: Exception) {
        "unknown"
    }
