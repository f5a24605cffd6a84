package dev.calnonex.offleash.playback

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import dev.calnonex.offleash.data.StreamFetchShape
import java.net.URI
import java.net.URLDecoder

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
