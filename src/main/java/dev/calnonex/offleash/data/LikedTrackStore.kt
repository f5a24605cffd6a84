package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString

/**
 * Local, source-of-truth store for the cross-source **Liked** list.
 *
 * A liked track is a plain [Track], so this store is independent of any provider and
 * needs no source flip.
 */
class LikedTrackStore(private val file: File) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    @Volatile private var mutated = false

    private val _tracks = MutableStateFlow<List<Track>>(emptyList())
    val tracks: StateFlow<List<Track>> = _tracks.asStateFlow()

    init {
        scope.launch {
            mutex.withLock {
                // Skipped if a mutation ran first, so a late initial load never overwrites newer
                // state.
                if (!mutated) _tracks.value = readFromDisk()
            }
        }
    }

    private fun readFromDisk(): List<Track> {
        if (!file.exists()) return emptyList()
        val raw = try {
            file.readText()
        } catch (_: Exception) {
            return emptyList()
        }
        val items = storeFileArray(raw, "tracks") ?: return emptyList()
        // Undecodable entries are dropped; for duplicate videoIds the first entry in the file
        // wins.
        return items.mapNotNull { decodeTrackLenient(it)?.toTrack() }.distinctBy { it.videoId }
    }

    /**
     * Replaces the in-memory list and atomically rewrites the file; callers hold [mutex].
     * If the write fails it is dropped silently — the in-memory list is still updated, and
     * later mutations rewrite the whole file rather than appending.
     */
    private suspend fun persistLocked(tracks: List<Track>) {
        // Set before writing so a still-pending initial load leaves this state alone.
        mutated = true
        _tracks.value = tracks
        withContext(Dispatchers.IO) {
            try {
                file.parentFile?.mkdirs()
                val data = LikedTracksFile(tracks.map(TrackDto::from))
                writeTextAtomically(file, storeJson.encodeToString(data))
            } catch (_: Exception) {
                // Persist is best-effort; the in-memory state stays authoritative for the subscriber.
            }
        }
    }

    private suspend fun update(transform: (List<Track>) -> List<Track>) {
        mutex.withLock {
            // A mutation that wins the lock before the initial load would otherwise transform an
            // empty list and overwrite the file with it.
            if (_tracks.value.isEmpty() && file.exists()) _tracks.value = readFromDisk()
            persistLocked(transform(_tracks.value))
        }
    }

    /**
     * The newest like goes first; liking an already liked track moves it to the front instead of
     * duplicating it.
     */
    suspend fun recordLiked(track: Track) = update { current ->
        listOf(track) + current.filterNot { it.videoId == track.videoId }
    }

    suspend fun removeLiked(videoId: String) = update { current ->
        current.filterNot { it.videoId == videoId }
    }
}
