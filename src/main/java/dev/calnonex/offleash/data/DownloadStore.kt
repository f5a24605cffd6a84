/*
 * Keeps the download records in memory as a StateFlow list, loaded once from a JSON file when the
 * store is built and rewritten after each change. Readers use records or recordFor without
 * locking. Every writer takes the lock, builds a whole new list from the current value and hands
 * it to persist, which publishes the list before trying the disk write. The three transition entry
 * points differ only in the guard they check before calling the shared transitionLocked, which
 * builds the new record through DownloadStateMachine.transition. Loading drops entries it cannot
 * decode, then deduplicates by video id and by case-insensitive file name, ranking duplicates with
 * preferredDownloadRecord and downloadPreferenceTier.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Persists download records as a JSON file, written atomically. All mutations go
 * through a single lock.
 *
 * On a corrupt/unreadable file loading falls back to an empty list and sets
 * [loadRecoveredFromCorruption].
 */
class DownloadStore(private val file: File) {
    /**
     * This is declared before _records so its false initializer runs first; load then sets it
     * during construction, and a missing file leaves it false.
     */
    var loadRecoveredFromCorruption: Boolean = false
        private set

    private val lock = Any()
    private val _records = MutableStateFlow(load())
    val records: StateFlow<List<DownloadRecord>> = _records.asStateFlow()

    /**
     * Reads the current snapshot without the lock, so a writer may replace the list right after
     * this returns.
     */
    fun recordFor(videoId: String): DownloadRecord? = _records.value.firstOrNull { it.videoId == videoId }

    /** Enqueues an entry for this track if one does not already exist. */
    fun enqueueIfAbsent(track: Track, nowMs: Long): DownloadRecord = synchronized(lock) {
        // The check and the append happen under one lock, so two callers cannot both add a record
        // for the same id; an existing record is returned unchanged whatever its state, and
        // nothing is written.
        recordFor(track.videoId)
            ?: DownloadRecord(
                track = track,
                state = DownloadState.QUEUED,
                updatedAtEpochMs = nowMs,
            ).also { persist(_records.value + it) }
    }

    /** Inserts a fully-built record if absent, otherwise replaces the matching one. */
    fun upsert(record: DownloadRecord) = synchronized(lock) {
        val current = _records.value
        // Replacing through map keeps the record at its old position in the list instead of moving
        // it to the end.
        val updated = if (current.any { it.videoId == record.videoId }) {
            current.map { if (it.videoId == record.videoId) record else it }
        } else {
            current + record
        }
        persist(updated)
    }

    /**
     * Applies a state transition to a record. Returns null if no record exists for [videoId].
     * Partial fields are copied over only when provided.
     */
    fun transition(
        videoId: String,
        toState: DownloadState,
        downloadedBytes: Long? = null,
        totalBytes: Long? = null,
        clearTotalBytes: Boolean = false,
        mimeType: String? = null,
        bitrate: Int? = null,
        failureReason: String? = null,
        nowMs: Long,
    ): DownloadRecord? = synchronized(lock) {
        // Because synchronized is inline, this return leaves transition itself and releases the
        // lock; a null result means no record exists for videoId.
        val existing = recordFor(videoId) ?: return null
        transitionLocked(
            existing = existing,
            toState = toState,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            clearTotalBytes = clearTotalBytes,
            mimeType = mimeType,
            bitrate = bitrate,
            failureReason = failureReason,
            nowMs = nowMs,
        )
    }

    /**
     * Applies [toState] only while the persisted record still matches [expectedState].
     */
    fun transitionIfState(
        videoId: String,
        expectedState: DownloadState,
        toState: DownloadState,
        downloadedBytes: Long? = null,
        totalBytes: Long? = null,
        clearTotalBytes: Boolean = false,
        mimeType: String? = null,
        bitrate: Int? = null,
        failureReason: String? = null,
        nowMs: Long,
    ): DownloadRecord? = synchronized(lock) {
        val existing = recordFor(videoId) ?: return null
        // Null here also covers a record that another writer moved to a different state after the
        // caller read it, so the caller cannot tell this case from a missing record.
        if (existing.state != expectedState) return null
        transitionLocked(
            existing = existing,
            toState = toState,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            clearTotalBytes = clearTotalBytes,
            mimeType = mimeType,
            bitrate = bitrate,
            failureReason = failureReason,
            nowMs = nowMs,
        )
    }

    /**
     * Applies [toState] only while the persisted record still equals [expected].
     */
    fun transitionIfRecord(
        expected: DownloadRecord,
        toState: DownloadState,
        downloadedBytes: Long? = null,
        totalBytes: Long? = null,
        clearTotalBytes: Boolean = false,
        mimeType: String? = null,
        bitrate: Int? = null,
        failureReason: String? = null,
        nowMs: Long,
    ): DownloadRecord? = synchronized(lock) {
        val existing = recordFor(expected.videoId) ?: return null
        // This uses data-class equality, so a change to any field, such as downloadedBytes or
        // updatedAtEpochMs, makes the call return null.
        if (existing != expected) return null
        transitionLocked(
            existing = existing,
            toState = toState,
            downloadedBytes = downloadedBytes,
            totalBytes = totalBytes,
            clearTotalBytes = clearTotalBytes,
            mimeType = mimeType,
            bitrate = bitrate,
            failureReason = failureReason,
            nowMs = nowMs,
        )
    }

    private fun transitionLocked(
        existing: DownloadRecord,
        toState: DownloadState,
        downloadedBytes: Long?,
        totalBytes: Long?,
        clearTotalBytes: Boolean,
        mimeType: String?,
        bitrate: Int?,
        failureReason: String?,
        nowMs: Long,
    ): DownloadRecord {
        // Null bytes, mime type and bitrate keep the existing values, but failureReason is passed
        // exactly as given. clearTotalBytes wins over a supplied value: clearTotalBytes=true with
        // totalBytes=500 gives null.
        val updated = DownloadStateMachine.transition(
            record = existing,
            toState = toState,
            downloadedBytes = downloadedBytes ?: existing.downloadedBytes,
            totalBytes = if (clearTotalBytes) null else totalBytes ?: existing.totalBytes,
            mimeType = mimeType ?: existing.mimeType,
            bitrate = bitrate ?: existing.bitrate,
            failureReason = failureReason,
            updatedAtEpochMs = nowMs,
        )
        val current = _records.value
        val updatedList = current.map {
            if (it.videoId == existing.videoId) updated else it
        }
        // Observers see the updated record even if the file write below fails.
        persist(updatedList)
        return updated
    }

    fun remove(videoId: String) = synchronized(lock) {
        val current = _records.value
        // Nothing is written when the id is absent, and no audio file is deleted here.
        if (current.any { it.videoId == videoId }) persist(current.filterNot { it.videoId == videoId })
    }

    private fun load(): List<DownloadRecord> {
        // A missing file is the normal first-run case, so the corruption flag stays false.
        if (!file.exists()) return emptyList()
        val text = try {
            file.readText()
        } catch (_: Exception) {
            loadRecoveredFromCorruption = true
            return emptyList()
        }
        val root = try {
            // A parse failure and a root that is not an object both become null and are treated as
            // corruption at the next check.
            downloadJson.parseToJsonElement(text) as? JsonObject
        } catch (_: Exception) {
            null
        }
        val downloads = root?.get("downloads") as? JsonArray ?: run {
            loadRecoveredFromCorruption = true
            return emptyList()
        }
        var hadBadEntry = false
        val badEntryVideoIds = mutableListOf<String>()
        val decoded = downloads.mapNotNull { element ->
            try {
                downloadJson.decodeFromJsonElement(DownloadRecordDto.serializer(), element).toRecord()
            } catch (_: Exception) {
                hadBadEntry = true
                // For an entry that fails to decode, only track.videoId is salvaged, and only if
                // it is a JSON string, so the broken entry can still reserve that video's default
                // file name below.
                val videoId = (((element as? JsonObject)?.get("track") as? JsonObject)
                    ?.get("videoId") as? JsonPrimitive)
                    ?.takeIf { it.isString }
                    ?.contentOrNull
                if (!videoId.isNullOrBlank()) badEntryVideoIds += videoId
                null
            }
        }
        if (hadBadEntry) loadRecoveredFromCorruption = true

        // Keep one record per video id, then one per file name; displaced videos fall back
        // to a file name that no other record claims, if one is available.
        val byVideoId = decoded.groupBy { it.videoId }
        val videoDeduped = byVideoId.values.map { duplicates ->
            preferredDownloadRecord(duplicates)
        }

        // Names are lowercased, so records named "A" and "a" count as the same file and only one
        // video keeps it.
        val byFileName = videoDeduped.groupBy { it.fileName.lowercase() }
        val preferredVideoIds = byFileName.values.map { group ->
            preferredDownloadRecord(group).videoId
        }.toSet()
        val preferredRecords = videoDeduped.filter { it.videoId in preferredVideoIds }
        val occupiedFileNames = preferredRecords.mapTo(mutableSetOf()) { it.fileName.lowercase() }

        // Each video's default name is reserved for that video, first for decoded ids and then for
        // undecodable entries; putIfAbsent lets the first claimant keep a name.
        val fileNameToVideoId = mutableMapOf<String, String>()
        byVideoId.keys.forEach { videoId ->
            fileNameToVideoId.putIfAbsent(downloadFileName(videoId).lowercase(), videoId)
        }
        badEntryVideoIds.forEach { videoId ->
            fileNameToVideoId.putIfAbsent(downloadFileName(videoId).lowercase(), videoId)
        }
        // For a video that lost its file name, records that already carry their own default name
        // also reserve that name.
        byVideoId.values.forEach { duplicates ->
            val preferred = preferredDownloadRecord(duplicates).videoId
            if (preferred !in preferredVideoIds) {
                duplicates.forEach { record ->
                    if (record.fileName.equals(downloadFileName(record.videoId), ignoreCase = true)) {
                        fileNameToVideoId.putIfAbsent(record.fileName.lowercase(), record.videoId)
                    }
                }
            }
        }

        // The output follows byVideoId order, which is the order ids first appear in the file. A
        // video that kept its name contributes its preferred record. A video that lost its name
        // tries its records by tier, then by file order, and takes the first whose name is neither
        // occupied nor reserved by another video. If none fits, return@forEach drops the video
        // completely: when two videos' only records both use one name, the loser disappears.
        val deduped = buildList {
            byVideoId.values.forEach { duplicates ->
                val preferred = preferredDownloadRecord(duplicates)
                if (preferred.videoId !in preferredVideoIds) {
                    add(
                        duplicates.withIndex()
                            .sortedWith(compareBy({ downloadPreferenceTier(it.value) }, { it.index }))
                            .map { it.value }
                            .firstOrNull { candidate ->
                                val normalized = candidate.fileName.lowercase()
                                normalized !in occupiedFileNames &&
                                    (fileNameToVideoId[normalized] == null || fileNameToVideoId[normalized] == candidate.videoId)
                            }
                            ?.also { occupiedFileNames += it.fileName.lowercase() }
                            ?: return@forEach
                    )
                } else {
                    add(preferred)
                }
            }
        }
        // Any lost record sets the flag, whether it was a duplicate or a video left without a free
        // name; undecodable entries were already counted above.
        if (deduped.size != decoded.size) loadRecoveredFromCorruption = true
        return deduped
    }

    private fun persist(records: List<DownloadRecord>) {
        // The flow is set before the try, so in-memory state never depends on the disk write
        // succeeding.
        _records.value = records
        try {
            // A failed mkdirs surfaces only as the write throwing, and that exception is swallowed
            // below.
            file.parentFile?.mkdirs()
            val payload = DownloadsFile(records.map { DownloadRecordDto.from(it) })
            writeTextAtomically(file, downloadJson.encodeToString(DownloadsFile.serializer(), payload))
        } catch (_: Exception) {
            // Best-effort persistence: keep in-memory state even if disk write fails.
        }
    }
}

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
    // Tiers follow the fallback order of preferredDownloadRecord. For example, a DONE record with
    // another name gets tier 1 and beats a QUEUED record with the default name at tier 2; load
    // breaks ties between equal tiers by position in the file.
    val done = record.state == DownloadState.DONE
    val named = record.fileName == downloadFileName(record.videoId)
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
