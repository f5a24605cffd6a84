package dev.calnonex.offleash.data

import java.io.File
import kotlinx.serialization.json.Json

/**
 * File layout in Android internal storage (private to the app):
 *  - filesDir/downloads/          — audio files named by [downloadFileName]
 *  - filesDir/downloads.json      — the records
 */
internal val downloadJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** The single record to show for a track that has several records. Pure. */
internal fun preferredDownloadRecord(group: List<DownloadRecord>): DownloadRecord =
    group.firstOrNull { it.state == DownloadState.DONE && it.fileName == downloadFileName(it.videoId) }
        ?: group.firstOrNull { it.state == DownloadState.DONE }
        ?: group.firstOrNull { it.fileName == downloadFileName(it.videoId) }
        ?: group.first()

/** Rank of a record for the same track, lower is better — see [preferredDownloadRecord]. */
internal fun downloadPreferenceTier(record: DownloadRecord): Int {
    // Each check mirrors one fallback step of preferredDownloadRecord, so both functions rank
    // records the same way.
    val done = record.state == DownloadState.DONE
    val named = record.fileName == downloadFileName(record.videoId)
    // The tiers must stay in the same order as the fallbacks in preferredDownloadRecord. A DONE
    // record with a legacy name still outranks a well-named record that is not finished.
    return when {
        done && named -> 0
        done -> 1
        named -> 2
        else -> 3
    }
}

/** The downloads records file (a small JSON file in internal storage). Pure. */
fun downloadRecordsFileIn(filesDir: File): File = File(filesDir, "downloads.json")

/** The directory offline audio files live in (internal storage). Pure. */
fun downloadsDirIn(filesDir: File): File = File(filesDir, "downloads")
