/*
 * Checks that LocalPlaylistStore and RecentsStore save to JSON files in a temp directory, and that
 * a new store on the same file rebuilds the same state. A reopened store's StateFlow is read
 * through loaded, which waits up to 5 s for the first non-empty list. A store that loads nothing
 * therefore times out instead of passing on an empty list.
 */
package dev.calnonex.offleash.data

import dev.calnonex.offleash.core.model.Track
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class StoresTest {
    /**
     * Created afresh for each test instance and deleted by cleanUp after each test.
     */
    private val dir: File = Files.createTempDirectory("stores").toFile()

    @After
    fun cleanUp() {
        dir.deleteRecursively()
    }

    /**
     * Every field is set, so the equality check after a reload covers all of them.
     */
    private fun track(id: String) = Track(id, "Song $id", listOf("Artist"), "ar", "Album", "al", 200, "t", "i")

    private fun <T> loaded(flow: StateFlow<List<T>>): List<T> =
        runBlocking { withTimeout(5_000) { flow.first { it.isNotEmpty() } } }

    @Test
    fun localPlaylistsSurviveReload() = runBlocking {
        val file = File(dir, "playlists.json")
        val store = LocalPlaylistStore(file)
        // The leading and trailing spaces don't matter here, since the playlist is renamed before
        // any name check.
        val keep = store.createPlaylist("  Mix ")
        val gone = store.createPlaylist("Old")
        store.renamePlaylist(keep.id, "Road Mix")
        store.deletePlaylist(gone.id)
        listOf("a", "b", "c").forEach { store.addTrack(keep.id, track(it)) }
        // Starting from a, b, c, moving index 0 to index 2 gives b, c, a. Removing index 0, which
        // must hold b, leaves c, a.
        store.moveTrack(keep.id, 0, 2)
        store.removeTrackAt(keep.id, 0, "b")
        // Import finds the existing playlist by its new name. It adds d once and counts a and the
        // repeated d as already present, giving c, a, d.
        val landing = store.importTracks("Road Mix", listOf(track("d"), track("a"), track("d")))
        assertEquals(keep.id, landing.playlist.id)
        assertEquals(1, landing.addedCount)
        assertEquals(2, landing.alreadyHadCount)

        val reloaded = loaded(LocalPlaylistStore(file).playlists).single()
        assertEquals("Road Mix", reloaded.name)
        // The rename kept the playlist's original createdAtEpochMs.
        assertEquals(keep.createdAtEpochMs, reloaded.createdAtEpochMs)
        assertEquals(listOf("c", "a", "d"), reloaded.tracks.map { it.videoId })
        assertEquals(track("c"), reloaded.tracks.first())
    }

    @Test
    fun recentsKeepNewestFirstOncePerTrackAcrossReload() = runBlocking {
        val file = File(dir, "recents.json")
        val store = RecentsStore(file)
        // Playing a again moves it to the front with no second copy, so a, b, a, c leaves c, a, b.
        listOf("a", "b", "a", "c").forEach { store.recordPlayed(track(it)) }
        assertEquals(listOf("c", "a", "b"), store.recents().value.map { it.videoId })

        val reloaded = RecentsStore(file)
        assertEquals(listOf("c", "a", "b"), loaded(reloaded.recents()).map { it.videoId })
        // A store reopened from the file keeps that order, and playing b again puts it first for
        // the next reopen.
        reloaded.recordPlayed(track("b"))
        assertEquals(listOf("b", "c", "a"), RecentsStore(file).let { loaded(it.recents()) }.map { it.videoId })
    }
}
