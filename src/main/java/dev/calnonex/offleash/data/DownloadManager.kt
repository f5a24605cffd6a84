package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.QualityPreference
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Downloads tracks into [downloadsDir] **completely and in checked byte ranges**, then plays them
 * back like any other local file.
 *
 * The quality preference is read from [qualityProvider] when a download starts, and every stream is
 * resolved through the injected [resolveStream] seam. [store] holds the download records.
 *
 * Concurrency: concurrent `enqueue` calls for one track share a single job (a [jobs] map keyed by
 * videoId), and one [runMutex] lets only one download run at a time.
 */
class DownloadManager(
    val store: DownloadStore,
    private val downloadsDir: File,
    /** Resolves a stream for a track at the given quality (may throw). */
    private val resolveStream: (Track, QualityPreference) -> StreamInfo,
    /** Probes a stream's total size and fetches its byte ranges. */
    private val fetcher: ChunkFetcher,
    private val qualityProvider: () -> QualityPreference = { QualityPreference.HIGH },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val chunkBytes: Long = DownloadChunkPlanner.DEFAULT_CHUNK_BYTES,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        /** Most tracks that [enqueueMissing] hands in per call. */
        const val MAX_AUTO_DOWNLOADS_PER_RUN = 50
        /** How long [enqueueMissing] skips a track whose last download failed. */
        const val FAILED_AUTO_RETRY_COOLDOWN_MS = 6L * 60 * 60 * 1_000
    }

    val records = store.records

    private val jobs = mutableMapOf<String, Job>()  // live jobs only (entries removed on completion)
    private val runMutex = Mutex()                // one download run at a time

    init {
        // Reclaim space from interrupted save runs, then re-queue anything that was mid-download.
        records.value.filter { it.state == DownloadState.DOWNLOADING }.forEach {
            File(downloadsDir, partialFileName(it.fileName)).deleteQuietly()
            store.transition(it.videoId, DownloadState.QUEUED, downloadedBytes = 0, clearTotalBytes = true, nowMs = nowMs())
        }
        // Re-queue any row that claims completion but whose file is missing, empty or not the
        // recorded size.
        records.value.filter { it.state == DownloadState.DONE }.forEach { record ->
            val actual = File(downloadsDir, record.fileName).takeIf { it.isFile }?.length()
            // With no recorded total, only existence and a non-zero length are checked.
            if (actual == null || actual <= 0L || (record.totalBytes != null && actual != record.totalBytes)) {
                store.transition(record.videoId, DownloadState.QUEUED, downloadedBytes = 0, nowMs = nowMs())
            }
        }
        // Persistence protects records, not the storage they describe. Remove only exact audio bodies
        // no current row owns, plus all recovery `.part` files. Unknown siblings remain untouched.
        sweepOrphanFiles()
        // Jobs are launched only after the sweep, so the sweep cannot delete files a new run is
        // writing.
        records.value.filter { it.state == DownloadState.QUEUED }.forEach { launchJob(it.track) }
    }

    /** Remove leftover partial files and `.audio` bodies that no record owns. */
    private fun sweepOrphanFiles() = try {
        // Ownership is compared case-insensitively, matching the ignoreCase suffix checks below.
        val owned = records.value.map { it.fileName.lowercase() }.toSet()
        downloadsDir.listFiles()?.forEach { file ->
            val name = file.name
            // Any recovery body is disposable; downloads are never resumed from it.
            val orphanPartial = name.endsWith(".part", ignoreCase = true)
            // Only OffLeash's deterministic body names are eligible for automatic deletion. This keeps
            // the sweep focused on downloads without assuming the directory contains no other app data.
            val orphanAudio = name.endsWith(".audio", ignoreCase = true) &&
                name.lowercase() !in owned
            // Files that end in neither .part nor .audio are never deleted by the sweep.
            if (orphanPartial || orphanAudio) file.deleteQuietly()
        }
    } catch (_: Exception) {
        // Cleanup is opportunistic. Failing to inspect or delete a leftover must never prevent the
        // store, player or downloads screen from opening.
    }

    /**
     * Enqueue [track] for offline download. No-op if it is already done or its job is still running;
     * a queued row without a live job is started again.
     */
    fun enqueue(track: Track) {
        val existing = store.recordFor(track.videoId)
        // Preserve a still-running job, but start a queued row with no live coroutine instead of
        // leaving it stuck in its queued state.
        when (existing?.state) {
            DownloadState.DONE -> return
            // A DOWNLOADING row with no live job falls through and is reset to QUEUED with zero
            // bytes.
            DownloadState.QUEUED, DownloadState.DOWNLOADING -> {
                if (isJobActive(track.videoId)) return
                // A queued row keeps its record; its worker may simply not have run yet.
                if (existing.state == DownloadState.QUEUED) {
                    launchJob(existing.track)
                    return
                }
            }
            else -> Unit
        }
        val accepted = if (existing == null) {
            store.enqueueIfAbsent(track, nowMs())
        } else {
            // A null transition result ends the call without launching a job.
            store.transition(track.videoId, DownloadState.QUEUED, downloadedBytes = 0, clearTotalBytes = true, nowMs = nowMs())
                ?: return
        }
        launchJob(accepted.track)
    }

    /**
     * Enqueue every catalogue track that is genuinely missing. Completed rows are excluded, but
     * in-flight and failed rows are still handed to [enqueue]: its state machine preserves a live run
     * and resumes a queued row whose coroutine vanished.
     *
     * Returns exactly the tracks accepted for an individual enqueue. That includes failures whose
     * cooldown has elapsed, but excludes completed and cooling-down rows.
     */
    fun enqueueMissing(tracks: List<Track>): List<Track> {
        val now = nowMs()
        val candidates = tracksToAutoDownload(tracks, records.value)
            .filterNot { track ->
                val state = store.recordFor(track.videoId)
                // Cooldown is 6 × 60 × 60 × 1,000 = 21,600,000 ms. A failure last updated 5 hours
                // ago is skipped, and one updated 7 hours ago is retried.
                state?.state == DownloadState.FAILED &&
                    now - state.updatedAtEpochMs < FAILED_AUTO_RETRY_COOLDOWN_MS
            }
            // Enqueue only the earliest candidates, preserving the given order.
            .take(MAX_AUTO_DOWNLOADS_PER_RUN)
        candidates.forEach(::enqueue)
        return candidates
    }

    /**
     * Remove every download entry and its file. Running jobs are cancelled first, then the complete
     * record set is dropped and the download directory emptied.
     */
    fun deleteAll() {
        // Snapshot the ids, then remove each job from [jobs] before cancelling it.
        val ids = synchronized(jobs) { jobs.keys.toList() }
        ids.forEach { id ->
            val job = synchronized(jobs) { jobs.remove(id) }
            job?.cancel()
        }

        // Remove every record by id, then empty the download directory.
        records.value.map { it.videoId }.forEach { store.remove(it) }
        try {
            // This empties the whole directory, including files the sweep would leave alone.
            downloadsDir.listFiles()?.forEach { it.deleteQuietly() }
        } catch (_: Exception) {
            // best-effort: a file we can't list or delete shouldn't escalate
        }
    }

    /** Remove a download: cancel its job, drop the entry and delete the file. */
    fun delete(videoId: String) {
        // Same order as deleteAll: unregister, then cancel, so the run sees itself as superseded
        // and does not commit.
        val job = synchronized(jobs) { jobs.remove(videoId) }
        job?.cancel()
        val existing = store.recordFor(videoId)
        store.remove(videoId)
        existing?.let {
            File(downloadsDir, it.fileName).deleteQuietly()
            File(downloadsDir, partialFileName(it.fileName)).deleteQuietly()
        }
    }

    /** Cancel a queued/in-progress download and mark it failed so it's visible and retryable. */
    fun cancel(videoId: String) {
        // The job stays registered here; its completion handler removes it, so a re-enqueue during
        // shutdown sees it as inactive.
        val job = synchronized(jobs) { jobs[videoId] }
        job?.cancel()
        // A running download notices the cancelled job and settles its own row; only a still-queued
        // row is marked failed here, so a completed row is never relabelled.
        store.transitionIfState(
            videoId,
            expectedState = DownloadState.QUEUED,
            toState = DownloadState.FAILED,
            downloadedBytes = 0,
            failureReason = "Download was cancelled",
            nowMs = nowMs(),
        )
    }

    /** Resolve a playable local copy for [videoId] from its download record. */
    fun downloadedPlayback(videoId: String): DownloadedPlayback? =
        downloadedPlaybackFor(store.recordFor(videoId), downloadsDir)

    /** Length of [record]'s file, or null when it is not a regular file. */
    fun fileLength(record: DownloadRecord): Long? =
        File(downloadsDir, record.fileName).takeIf { it.isFile }?.length()

    /** Calculate visible completed-download storage from the actual files, never from promises. */
    fun storageSummary(): DownloadStorageSummary =
        summariseDownloads(records.value, ::fileLength)

    private fun launchJob(track: Track) {
        synchronized(jobs) {
            val existing = jobs[track.videoId]
            // A registered job that has completed or been cancelled but not yet removed is
            // replaced rather than blocking a new launch.
            if (existing != null && existing.isActive) return
            // Cleanup and the liveness check compare against this exact instance, so an older job's
            // completion never removes a newer job for the same track.
            lateinit var job: Job
            // LAZY plus the lateinit capture lets the body and the completion handler refer to
            // their own Job before it runs.
            job = scope.launch(start = CoroutineStart.LAZY) {
                // The liveness check passed to runDownload is false once this job is cancelled or
                // no longer the registered instance for the track. Because delete and deleteAll
                // unregister a job before cancelling it, a run notices at its next check and
                // stops. A job cancelled while waiting for runMutex never reaches runDownload.
                runMutex.withLock { runDownload(track) { job.isActive && synchronized(jobs) { jobs[track.videoId] === job } } }
            }
            jobs[track.videoId] = job
            // The handler removes the key only if it still maps to this instance, so a finished
            // older job never evicts a newer one.
            job.invokeOnCompletion { synchronized(jobs) { if (jobs[track.videoId] === job) jobs.remove(track.videoId) } }
            // Start only after registration. Without LAZY a trivial run can complete and remove its
            // key before this assignment, leaving a terminal job permanently occupying it.
            job.start()
        }
    }
    private fun isJobActive(videoId: String): Boolean =
        synchronized(jobs) { jobs[videoId]?.isActive == true }

    /**
     * Perform one download attempt for [track]: fetch fixed byte ranges into a partial file and
     * commit it only once its length equals the advertised total. Returns the resulting record, or
     * null when the run no longer owns its row.
     */
    internal fun runDownload(track: Track, isActive: () -> Boolean = { true }): DownloadRecord? {
        val videoId = track.videoId
        val prior = store.recordFor(videoId)
        // A DONE row returns as is without touching any file.
        if (prior?.state == DownloadState.DONE) return prior
        val fileName = prior?.fileName ?: downloadFileName(videoId)
        val output = File(downloadsDir, fileName)
        val partial = File(downloadsDir, partialFileName(fileName))
        // A body that ends on a chunk boundary is indistinguishable from a complete body, so discard
        // any earlier body before this run starts.
        partial.deleteQuietly()
        // The completed file is removed too. For a new attempt, the row is not DONE, so no
        // finished body is lost.
        output.deleteQuietly()

        val record = prior ?: store.enqueueIfAbsent(track, nowMs())
        var ownedRecord = record

        // Every transition carries this exact witness. If another save for the same videoId has
        // superseded it, stop before touching the shared partial file.
        fun owned(
            state: DownloadState,
            bytes: Long? = null,
            total: Long? = null,
            resetBytes: Boolean = false,
            mimeType: String? = null,
            bitrate: Int? = null,
        ): DownloadRecord = store.transitionIfRecord(
            expected = ownedRecord,
            toState = state,
            downloadedBytes = bytes,
            totalBytes = total,
            clearTotalBytes = resetBytes,
            mimeType = mimeType,
            bitrate = bitrate,
            nowMs = nowMs(),
        )?.also { ownedRecord = it } ?: throw StaleDownloadRun()

        return try {
            // A FAILED row must pass through QUEUED before DOWNLOADING. Each owned() call checks
            // the previous witness, so a concurrent change aborts with StaleDownloadRun.
            if (record.state != DownloadState.QUEUED && record.state != DownloadState.DOWNLOADING) {
                owned(DownloadState.QUEUED, bytes = 0, resetBytes = true)
            }
            owned(DownloadState.DOWNLOADING, bytes = 0, resetBytes = true)
            if (!isActive()) throw DownloadFailed("Download was cancelled")

            val stream = resolveStream(track, qualityProvider())
            owned(
                DownloadState.DOWNLOADING,
                total = stream.contentLength,
                mimeType = stream.mimeType,
                bitrate = stream.bitrate,
            )
            // The stream's advertised length wins; probing happens only when it is null.
            val total = stream.contentLength ?: fetcher.probeTotalBytes(stream.url)
                ?: throw DownloadFailed("YouTube did not say how big this track's file is, so it cannot be downloaded in checked pieces.")
            // Zero and negative sizes both fail here, which also keeps the later length check
            // meaningful.
            if (total <= 0L) throw DownloadFailed("YouTube reported an empty file for this track.")
            owned(
                DownloadState.DOWNLOADING,
                total = total,
                mimeType = stream.mimeType,
                bitrate = stream.bitrate,
            )

            downloadsDir.mkdirs()
            FileOutputStream(partial).use { output ->
                var downloaded = 0L
                for (range in DownloadChunkPlanner.plan(total, chunkBytes)) {
                    // Cancellation is observed only between chunks; a fetch already in progress
                    // finishes first.
                    if (!isActive()) throw DownloadFailed("Download was cancelled")
                    val data = fetcher.fetchRange(stream.url, range)
                    val expected = DownloadChunkPlanner.windowSize(range)
                    // Any short or oversized range fails the whole attempt; no range is retried
                    // and no partial body is kept.
                    if (data.size.toLong() != expected) {
                        throw DownloadFailed("the stream sent ${data.size} bytes for a $expected-byte range")
                    }
                    output.write(data)
                    downloaded += data.size
                    // Progress is persisted per chunk through owned(), so a superseded run stops
                    // after at most one more chunk.
                    owned(
                        DownloadState.DOWNLOADING,
                        bytes = downloaded,
                        total = total,
                        mimeType = stream.mimeType,
                        bitrate = stream.bitrate,
                    )
                }
                output.flush()
                // Only the sync is best-effort; flush and the later length check still apply.
                try { output.fd.sync() } catch (_: Exception) {
                    // Some platform filesystems may not expose a durable sync; completing the write and
                    // length check is still the meaningful promise available at this boundary.
                }
            }
            if (!isActive()) throw DownloadFailed("Download was cancelled")

            // -1 can never equal total, which is positive by this point, so a missing partial file
            // always fails.
            val actual = if (partial.isFile) partial.length() else -1L
            if (actual != total) {
                throw DownloadFailed("the downloaded file came to $actual bytes, not the expected $total")
            }

            // Move the verified partial file into place; copying is only a fallback when a rename
            // is not possible.
            if (!partial.renameTo(output)) {
                partial.copyTo(output, overwrite = true)
                partial.deleteQuietly()
            }

            // Only a row that is still downloading may be committed; a removed or otherwise changed
            // row discards this body, and an already completed row is reported as is.
            val current = store.recordFor(videoId)
            if (current == null) {
                output.deleteQuietly()
                return null
            }
            if (current.state == DownloadState.DONE) return current
            if (current.state != DownloadState.DOWNLOADING) {
                output.deleteQuietly()
                return null
            }

            // The completion time is taken before the last liveness check and stored on the DONE
            // row.
            val completedAt = nowMs()
            // One final liveness check before the row is committed as DONE.
            if (!isActive()) throw DownloadFailed("Download was cancelled")
            // Null means the row left DOWNLOADING between the check above and this commit.
            val committed = store.transitionIfState(
                videoId = videoId,
                expectedState = DownloadState.DOWNLOADING,
                toState = DownloadState.DONE,
                downloadedBytes = total,
                totalBytes = total,
                mimeType = stream.mimeType,
                bitrate = stream.bitrate,
                nowMs = completedAt,
            ) ?: run {
                val currentAfterCompletion = store.recordFor(videoId)
                // If the row already reached DONE, report that snapshot; otherwise drop this body.
                if (currentAfterCompletion?.state == DownloadState.DONE) return currentAfterCompletion
                output.deleteQuietly()
                return null
            }
            committed
        } catch (_: StaleDownloadRun) {
            partial.deleteQuietly()
            null
        } catch (e: Exception) {
            // Any fetch/write/store failure must settle a row that is still downloading instead of
            // leaving it “downloading” forever. Rows in any other state are left as they are.
            partial.deleteQuietly()
            // A removed row owns no file, so the body is discarded and nothing is reported.
            val current = store.recordFor(videoId) ?: run {
                output.deleteQuietly()
                return null
            }
            if (current.state == DownloadState.DOWNLOADING) {
                output.deleteQuietly()
                val failed = store.transitionIfState(
                    videoId = videoId,
                    expectedState = DownloadState.DOWNLOADING,
                    toState = DownloadState.FAILED,
                    downloadedBytes = 0,
                    failureReason = downloadFailureReason(e),
                    nowMs = nowMs(),
                )
                if (failed != null) return failed

                // A completion may have committed in between; report it if so.
                val afterCompletion = store.recordFor(videoId)
                return if (afterCompletion?.state == DownloadState.DONE) afterCompletion else null
            }
            // A DONE row's file belongs to the committed record and is kept; any other state
            // discards it.
            if (current.state != DownloadState.DONE) output.deleteQuietly()
            if (current.state != DownloadState.DONE) return null
            current
        }
    }

    private fun File.deleteQuietly() {
        // A failed delete is ignored, so callers cannot assume the file is gone.
        try { if (exists()) delete() } catch (_: Exception) {
            // best-effort: a file we can't delete shouldn't escalate
        }
    }
}
