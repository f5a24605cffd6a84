package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import java.io.File
import java.util.UUID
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
 * CRUD for local playlists. Holds one copy in memory and mirrors it to [file] as JSON.
 */
class LocalPlaylistStore(private val file: File) {
    /** Runs the initial disk load. */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Serializes every [_playlists] mutation; the disk load only assigns the StateFlow while
     * holding this.
     */
    private val mutex = Mutex()

    /**
     * Monotonic flag, written only inside [mutex]. Any write—playlist or track CRUD—serializes
     * the whole in-memory document ([persistLocked]), so a disk load raced by a write would roll
     * back everything it missed; the guarded loader yields to it instead.
     */
    @Volatile
    private var mutated = false

    private val _playlists = MutableStateFlow<List<LocalPlaylist>>(emptyList())
    val playlists: StateFlow<List<LocalPlaylist>> = _playlists.asStateFlow()

    /**
     * Callers may mutate before this load finishes; update's re-read and the mutated flag cover
     * that window.
     */
    init {
        // One-shot disk load on [scope].
        scope.launch { loadFromDisk() }
    }

    /**
     * Loads the file into [_playlists] under [mutex], unless a mutation already happened
     * ([readFromDisk] returns empty for a missing or unreadable file).
     */
    private suspend fun loadFromDisk() = mutex.withLock {
        // Once any mutation has published, the in-memory list wins over the file.
        if (mutated) return@withLock
        _playlists.value = readFromDisk()
    }

    /**
     * Reads + de-dups (by id).
     *
     * Tolerant, element by element: one undecodable playlist must not drop the whole library —
     * so each element is decoded by itself and skipped on failure. An unreadable file or a
     * document without a playlists array returns empty, the safe floor.
     */
    private fun readFromDisk(): List<LocalPlaylist> {
        if (!file.exists()) return emptyList()
        val text = try {
            file.readText()
        } catch (e: Exception) {
            return emptyList() // unreadable → start with no playlists.
        }
        val array = storeFileArray(text, "playlists") ?: return emptyList()
        // When ids repeat, the first element with that id is kept.
        return array.mapNotNull { element -> decodePlaylistLenient(element)?.toPlaylist() }
            .distinctBy { it.id }
    }

    /** Publishes, then writes the file on [Dispatchers.IO] (caller holds the mutex). */
    private suspend fun persistLocked(playlists: List<LocalPlaylist>) {
        // Set before publishing and even when the write below fails, so a boot load that acquires
        // the mutex later skips instead of replacing this state with the file.
        mutated = true
        _playlists.value = playlists
        // The mutex stays held across this write, so file writes land in the same order as the
        // mutations.
        withContext(Dispatchers.IO) {
            try {
                // Lets the first save succeed when the parent directory does not exist yet.
                file.parentFile?.mkdirs()
                writeTextAtomically(
                    file,
                    storeJson.encodeToString(PlaylistsFile(playlists.map { LocalPlaylistDto.from(it) })),
                )
            } catch (e: Exception) {
                // Best-effort: a failed write leaves the flow updated but the disk copy stale;
                // the next persist writes the full list again.
            }
        }
    }

    /**
     * Holds the mutex across the whole transform+persist so mutations never interleave and can't
     * reorder their writes to disk.
     *
     * If the flow is still empty while the file exists, the file is read first, so a caller that
     * lands ahead of the boot load doesn't overwrite the stored playlists.
     */
    private suspend fun update(transform: (List<LocalPlaylist>) -> List<LocalPlaylist>) =
        mutex.withLock {
            // An empty flow also occurs after every playlist was deleted; the file is then re-read
            // before the transform runs.
            if (_playlists.value.isEmpty() && file.exists()) {
                _playlists.value = readFromDisk()
            }
            persistLocked(transform(_playlists.value))
        }

    /** Returns the new playlist. */
    suspend fun createPlaylist(name: String): LocalPlaylist {
        val playlist = LocalPlaylist(
            id = UUID.randomUUID().toString(),
            name = name.trim(),
            createdAtEpochMs = System.currentTimeMillis(),
            tracks = emptyList(),
        )
        // The same instance that was appended is returned, so its id matches the stored playlist.
        update { it + playlist }
        return playlist
    }

    suspend fun renamePlaylist(id: String, name: String) =
        update { list -> list.map { if (it.id == id) it.copy(name = name.trim()) else it } }

    /**
     * An unknown id leaves the list unchanged but still rewrites the file and sets mutated, like
     * every update.
     */
    suspend fun deletePlaylist(id: String) = update { list -> list.filterNot { it.id == id } }

    /** Appends an already-resolved [Track] (callers supply the metadata) to the end of the playlist. */
    suspend fun addTrack(playlistId: String, track: Track) =
        update { list -> list.map { if (it.id == playlistId) it.copy(tracks = it.tracks + track) else it } }

    /**
     * Imports a parsed external playlist into a local playlist, routed through [update] so the whole
     * read-modify-write runs under the single mutation mutex and persists once:
     *  - finds-or-creates the local playlist BY NAME (re-importing the same playlist re-uses it
     *    instead of silently creating a second copy — reconciliation, not duplication),
     *  - de-dups by videoId against the playlist's existing tracks AND within the import itself
     *    (a source can legitimately contain the same video twice),
     * then reports what landed for the results screen.
     */
    suspend fun importTracks(name: String, tracks: List<Track>): ImportLanding {
        var landing: ImportLanding? = null
        update { list ->
            val trimmed = name.trim()
            // This is an exact, case-sensitive match on the trimmed name. Create and rename never
            // check names, so several playlists can share one; the first in list order is reused.
            val existing = list.firstOrNull { it.name == trimmed }
            val playlist = existing ?: LocalPlaylist(
                id = UUID.randomUUID().toString(),
                name = trimmed,
                createdAtEpochMs = System.currentTimeMillis(),
                tracks = emptyList(),
            )
            // existing + fresh all dedup via the one seen-set, in source order.
            val seen = playlist.tracks.map { it.videoId }.toMutableSet()
            // seen.add returns false for a videoId already present, so only the first occurrence
            // is kept. For an existing [A] and an import [B,A,B], fresh is [B], addedCount 1 and
            // alreadyHadCount 2.
            val fresh = tracks.filter { seen.add(it.videoId) }
            val updated = playlist.copy(tracks = playlist.tracks + fresh)
            landing = ImportLanding(
                updated,
                addedCount = fresh.size,
                alreadyHadCount = tracks.size - fresh.size,
            )
            // A new playlist is appended at the end; an existing one is replaced in place and
            // keeps its position.
            if (existing == null) list + updated
            else list.map { if (it.id == playlist.id) updated else it }
        }
        // The transform runs exactly once inside update before it returns, so landing is always
        // set by this point.
        return landing!!
    }

    /** Removes every track with that videoId from the playlist. */
    suspend fun removeTrack(playlistId: String, videoId: String) = update { list ->
        list.map { p ->
            if (p.id == playlistId) p.copy(tracks = p.tracks.filterNot { it.videoId == videoId }) else p
        }
    }

    /** Removes the track at [index] from the playlist. Index-keyed so duplicate videoIds are handled. */
    suspend fun removeTrackAt(playlistId: String, index: Int) =
        update { it.removingRowAt(playlistId, index, null, null) }

    /**
     * Removes the track at [index] only if that row still carries [expectedVideoId], so a stale
     * index can't delete the wrong row.
     */
    suspend fun removeTrackAt(playlistId: String, index: Int, expectedVideoId: String) =
        update { it.removingRowAt(playlistId, index, expectedVideoId, null) }

    /** Full-item token removal: the row at [index] must equal [expectedTrack]. */
    suspend fun removeTrackAt(
        playlistId: String,
        index: Int,
        expectedTrack: Track,
    ) = update { it.removingRowAt(playlistId, index, null, expectedTrack) }

    /**
     * Shared removal core. A null expectation skips the identity check; [expectedTrack] takes
     * precedence over [expectedVideoId].
     */
    private fun List<LocalPlaylist>.removingRowAt(
        playlistId: String,
        index: Int,
        expectedVideoId: String?,
        expectedTrack: Track?,
    ): List<LocalPlaylist> = map { p ->
        if (p.id == playlistId && index in p.tracks.indices &&
            (if (expectedTrack != null) p.tracks[index] == expectedTrack
            else expectedVideoId == null || p.tracks[index].videoId == expectedVideoId)
        ) {
            // The index was checked against indices above, so removeAt cannot throw. An
            // out-of-range or mismatched row leaves the playlist unchanged.
            val tracks = p.tracks.toMutableList().apply { removeAt(index) }
            p.copy(tracks = tracks)
        } else p
    }

    /** Reorders a track inside the playlist (indices into the current `tracks` list). */
    suspend fun moveTrack(playlistId: String, fromIndex: Int, toIndex: Int) =
        update { it.movingRow(playlistId, fromIndex, toIndex, null, null) }

    /**
     * Reorder variant gated on the row currently at [fromIndex] still carrying [expectedVideoId],
     * so a reorder computed from a stale snapshot cannot move the wrong item.
     */
    suspend fun moveTrack(
        playlistId: String,
        fromIndex: Int,
        toIndex: Int,
        expectedVideoId: String,
    ) = update { it.movingRow(playlistId, fromIndex, toIndex, expectedVideoId, null) }

    /**
     * Full-item guard: the row at [fromIndex] must equal [expectedTrack] before it can move, which
     * also tells apart rows sharing a videoId.
     */
    suspend fun moveTrack(
        playlistId: String,
        fromIndex: Int,
        toIndex: Int,
        expectedTrack: Track,
    ) = update { it.movingRow(playlistId, fromIndex, toIndex, null, expectedTrack) }

    /**
     * Shared reorder core. A null expectation skips the identity check; [expectedTrack] takes
     * precedence over [expectedVideoId].
     */
    private fun List<LocalPlaylist>.movingRow(
        playlistId: String,
        fromIndex: Int,
        toIndex: Int,
        expectedVideoId: String?,
        expectedTrack: Track?,
    ): List<LocalPlaylist> = map { p ->
        if (p.id != playlistId) return@map p
        val tracks = p.tracks.toMutableList()
        // A fromIndex equal to toIndex, an out-of-range index or a failed identity check makes
        // this a no-op.
        if (fromIndex in tracks.indices && toIndex in tracks.indices &&
            fromIndex != toIndex &&
            (if (expectedTrack != null) tracks[fromIndex] == expectedTrack
            else expectedVideoId == null || tracks[fromIndex].videoId == expectedVideoId)
        ) {
            // toIndex addresses the list after removal, so the item ends at exactly toIndex. For
            // [a,b,c,d] moving 0 to 2, removal gives [b,c,d] and the insert gives [b,c,a,d].
            // toIndex is at most size-1, which is still a legal insert position after the removal.
            val moved = tracks.removeAt(fromIndex)
            tracks.add(toIndex, moved)
        }
        // A copy is returned even when nothing moved, so update still persists the unchanged list.
        p.copy(tracks = tracks)
    }
}
