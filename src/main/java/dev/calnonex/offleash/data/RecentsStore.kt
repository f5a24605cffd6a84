package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString

/**
 * Recently played tracks, newest first, one entry per videoId, persisted to [file] like
 * [LikedTrackStore]: a lenient load, then whole-file atomic rewrites.
 */
class RecentsStore(private val file: File) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutex = Mutex()
    @Volatile private var mutated = false

    private val _recents = MutableStateFlow<List<Track>>(emptyList())

    init {
        // A play recorded before the load finishes wins over the file.
        scope.launch { mutex.withLock { if (!mutated) _recents.value = readFromDisk() } }
    }

    fun recents(): StateFlow<List<Track>> = _recents.asStateFlow()

    private fun readFromDisk(): List<Track> {
        val raw = try {
            if (file.exists()) file.readText() else return emptyList()
        } catch (_: Exception) {
            return emptyList()
        }
        val items = storeFileArray(raw, "tracks") ?: return emptyList()
        return items.mapNotNull { decodeTrackLenient(it)?.toTrack() }.distinctBy { it.videoId }
    }

    /** Moves [track] to the front (once) and rewrites the file. */
    suspend fun recordPlayed(track: Track) = mutex.withLock {
        if (!mutated && file.exists()) _recents.value = readFromDisk()
        mutated = true
        val updated = (listOf(track) + _recents.value.filterNot { it.videoId == track.videoId })
        _recents.value = updated
        try {
            writeTextAtomically(file, storeJson.encodeToString(LikedTracksFile(updated.map(TrackDto::from))))
        } catch (_: Exception) {
            // Best-effort: the in-memory list stays authoritative.
        }
    }
}
