package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.error.AllRoadsRefused
import dev.calnonex.offleash.core.error.ContextRejected
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.error.NoPlayableStream
import dev.calnonex.offleash.core.error.OffleashException
import dev.calnonex.offleash.core.error.ParseFailure
import dev.calnonex.offleash.core.error.PlayerRefused
import dev.calnonex.offleash.core.model.Track
import java.io.File

/**
 * The on-disk filename for a track — the track's own identity, sanitised, with an `.audio` suffix.
 * Letters, digits, `-`, `_` survive; anything else becomes `_`. An id that sanitises to nothing
 * uses `track`.
 *
 * A sanitised name alone collides — `a.b` and `a_b` both sanitise to `a_b` — so an id with any
 * escaped character gains a hex hash of the FULL id. Pure + safe.
 */
fun downloadFileName(videoId: String): String {
    // isLetterOrDigit also keeps non-ASCII letters, so those pass through unchanged.
    val joined = videoId.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("")
    // Only an empty id gives an empty join. It also equals the id, so "" becomes "track.audio"
    // with no hash.
    val sanitised = joined.ifEmpty { "track" }
    // For example, "a_b" gives "a_b.audio", while "a.b" hashes to 94741 (0x17215) and gives
    // "a_b-17215.audio". toUInt keeps a negative hash from printing a minus sign.
    val stem = if (joined == videoId) sanitised
               else "$sanitised-${videoId.hashCode().toUInt().toString(16)}"
    return "$stem.audio"
}

/** The temporary name for a file still being written. Pure + safe. */
fun partialFileName(fileName: String): String = "$fileName.part"

/** Summarises the persisted library; file sizes come from [fileLength]. Pure + safe. */
fun summariseDownloads(
    records: List<DownloadRecord>,
    fileLength: (DownloadRecord) -> Long?,
): DownloadStorageSummary {
    var bytes = 0L; var done = 0; var queued = 0; var downloading = 0; var failed = 0
    for (record in records) when (record.state) {
        // Only DONE rows count toward bytes. A missing file adds 0 rather than failing the
        // summary.
        DownloadState.DONE -> { done += 1; bytes += fileLength(record) ?: 0L }
        DownloadState.QUEUED -> queued += 1
        DownloadState.DOWNLOADING -> downloading += 1
        DownloadState.FAILED -> failed += 1
    }
    return DownloadStorageSummary(bytes, done, queued, downloading, failed)
}

/** The concrete row percentage. Null means there is no positive total yet.
 * Completed rows report 100 even if the recorded total is larger than the downloaded bytes.
 */
fun downloadProgressPercent(record: DownloadRecord): Int? {
    val total = record.totalBytes ?: return null
    if (total <= 0L) return null
    if (record.state == DownloadState.DONE) return 100
    // Clamping keeps an over-reported downloadedBytes at 100. For example, 512 of 2048 bytes gives
    // 25.
    return (record.downloadedBytes.coerceIn(0L, total) * 100L / total).toInt().coerceIn(0, 100)
}

/** Formats a byte count for the Storage screen. Pure and dependency-free. */
fun formatDownloadBytes(bytes: Long): String {
    if (bytes < 0L) return "0 B"
    if (bytes < 1024L) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes.toDouble() / 1024.0
    var unit = 0
    // GB is the top unit, so 2 TiB prints as "2048 GB".
    while (value >= 1024.0 && unit < units.lastIndex) { value /= 1024.0; unit += 1 }
    val formatted = when {
        // From 100 up the fraction is dropped: 153600 bytes prints "150 KB", while 1536 prints
        // "1.5 KB".
        value >= 100.0 -> value.toLong().toString()
        // Whole values print without ".0", so 2048 bytes prints "2 KB".
        value % 1.0 == 0.0 -> value.toLong().toString()
        else -> "%.1f".format(value)
    }
    return "$formatted ${units[unit]}"
}

/** Returns the downloaded-source picture for a track only when its record is DONE and the file's
 * byte length is positive and matches the record's total, if it has one. Otherwise the track is
 * treated as not downloaded.
 *
 * [fileLength] is injected so this stays pure; by default it reads the file's length when it is a
 * regular file.
 */
fun downloadedPlaybackFor(
    record: DownloadRecord?,
    downloadsDir: File,
    fileLength: (File) -> Long? = { file -> file.takeIf(File::isFile)?.length() },
): DownloadedPlayback? {
    if (record == null || record.state != DownloadState.DONE) return null
    val file = File(downloadsDir, record.fileName)
    val actual = fileLength(file) ?: return null
    // An empty file counts as not downloaded, even when the record has no total.
    if (actual <= 0L) return null
    // A length that differs from the recorded total means the file is incomplete or stale, so
    // playback falls back to streaming.
    record.totalBytes?.let { if (actual != it) return null }
    return DownloadedPlayback(file, record.mimeType)
}

/**
 * Which tracks should be auto-downloaded?
 *
 * Tracks with no download record, or with a FAILED one. Not tracks that already have a QUEUED,
 * DOWNLOADING, or DONE record.
 */
fun tracksToAutoDownload(
    tracks: List<Track>,
    records: List<DownloadRecord>,
): List<Track> {
    // If several records share a videoId, associateBy keeps the last one, and only that record
    // decides.
    val recordsByVideoId = records.associateBy { it.videoId }
    // `tracks` can carry the same videoId twice; such a track is returned once.
    val seen = mutableSetOf<String>()
    return tracks.filter { track ->
        if (!seen.add(track.videoId)) return@filter false
        val record = recordsByVideoId[track.videoId]
        record == null || record.state == DownloadState.FAILED
    }
}

/**
 * The reason stored on a FAILED [DownloadRecord]: the error's class name, followed by plain words
 * for an [OffleashException] or by the error's message otherwise.
 *
 * URLs in a message can carry signed token material; they are replaced with an explicit
 * `[link removed]` marker. Bounded to a sane length. Pure + safe.
 */
fun downloadFailureReason(error: Throwable): String {
    val detail = when (error) {
        is OffleashException -> plainOffleashDetail(error)
        else -> error.message?.takeIf { it.isNotBlank() }?.replace(URL_IN_MESSAGE, "[link removed]")
    }
    // Always name the class: a bare message loses the error's identity, and a message that was
    // ONLY a link collapses to just the marker — the class prefix keeps that row meaningful.
    return (if (detail != null) "${error.javaClass.simpleName}: $detail"
            else error.javaClass.simpleName).take(MAX_FAILURE_REASON_CHARS)
}

/** Plain words for each OffleashException shape. Exhaustive: a new OffleashException subtype must
 * be worded here. */
private fun plainOffleashDetail(error: OffleashException): String = when (error) {
    is PlayerRefused ->
        if (error.reason.contains("LOGIN_REQUIRED", ignoreCase = true)) "YouTube won't play this track without a sign-in."
        else "YouTube won't play this track."
    is ContextRejected -> "YouTube refused the app's request."
    is NoPlayableStream -> "no playable stream was served."
    is NetworkFailure -> "the connection failed."
    is ParseFailure -> "YouTube answered in a shape the app doesn't understand."
    is AllRoadsRefused ->
        "YouTube refused this track both ways. " +
            "Account road: ${plainOffleashDetail(error.accountError)} " +
            "Anonymous road: ${plainOffleashDetail(error.anonymousError)}"
}

/**
 * \S+ runs to the next whitespace, so a query string and any trailing punctuation are removed with
 * the link.
 */
private val URL_IN_MESSAGE = Regex("""https?://\S+""")
private const val MAX_FAILURE_REASON_CHARS = 300
