/*
 * Exercises download bookkeeping, first the moves DownloadStateMachine allows between states. It
 * then runs a full DownloadManager download against a local HTTP server that answers byte ranges.
 * The manager gets a resolver returning that server's URL, an OkHttp chunk fetcher and a
 * DownloadStore backed by a JSON file. After the store file records DONE, a second manager over
 * the same file reads the saved audio back through downloadedPlayback.
 */
package dev.calnonex.offleash.data

import com.sun.net.httpserver.HttpServer
import dev.calnonex.offleash.core.model.StreamInfo
import dev.calnonex.offleash.core.model.Track
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import okhttp3.OkHttpClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadsTest {

    private fun track(id: String) = Track(id, "Song $id", listOf("Artist"), null, null, null, 180, null, null)

    @Test
    fun stateMachineAllowsOnlyTheTableMoves() {
        val queued = DownloadRecord(track("a"), DownloadState.QUEUED)
        assertTrue(DownloadStateMachine.canTransition(DownloadState.QUEUED, DownloadState.DOWNLOADING))
        assertTrue(DownloadStateMachine.canTransition(DownloadState.DOWNLOADING, DownloadState.DONE))
        assertTrue(DownloadStateMachine.canTransition(DownloadState.DONE, DownloadState.QUEUED))
        assertFalse(DownloadStateMachine.canTransition(DownloadState.QUEUED, DownloadState.DONE))
        assertFalse(DownloadStateMachine.canTransition(DownloadState.DONE, DownloadState.FAILED))
        assertFalse(DownloadStateMachine.canTransition(DownloadState.FAILED, DownloadState.DONE))
        // transition stores the given failureReason, and moving the FAILED record back to QUEUED
        // clears it to null.
        val failed = DownloadStateMachine.transition(queued, DownloadState.FAILED, failureReason = "x")
        assertEquals("x", failed.failureReason)
        assertEquals(null, DownloadStateMachine.transition(failed, DownloadState.QUEUED).failureReason)
        // An illegal move throws, and so does QUEUED to FAILED without a failureReason, although
        // the same move with a reason succeeds.
        assertTrue(runCatching { DownloadStateMachine.transition(queued, DownloadState.DONE) }.isFailure)
        assertTrue(runCatching { DownloadStateMachine.transition(queued, DownloadState.FAILED) }.isFailure)
    }

    @Test
    fun downloadFinishesFromRangedSourceAndSurvivesReload() {
        // Each byte comes from its position, so a chunk written out of order or missing would
        // change the file compared at the end.
        val body = ByteArray(2500) { (it * 7).toByte() }
        // Every Range header the server sees, guarded by synchronized because the handler does not
        // run on the test thread.
        val ranges = mutableListOf<String>()
        // Port 0 lets the system choose a free port; the real one is read back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/audio") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            synchronized(ranges) { ranges += range.orEmpty() }
            // Serves start through end inclusive, clipped to the body. For example,
            // "bytes=2000-2499" sends 500 bytes with Content-Range 2000-2499/2500. A request with
            // no Range header makes the !! throw.
            val (start, end) = range!!.removePrefix("bytes=").split('-').map { it.toInt() }
            val part = body.copyOfRange(start, minOf(end, body.size - 1) + 1)
            ex.responseHeaders.add("Content-Range", "bytes $start-${start + part.size - 1}/${body.size}")
            ex.sendResponseHeaders(206, part.size.toLong())
            ex.responseBody.use { it.write(part) }
        }
        server.start()
        val dir = Files.createTempDirectory("downloads").toFile()
        try {
            val url = "http://127.0.0.1:${server.address.port}/audio"
            val storeFile = File(dir, "downloads.json")
            // chunkBytes = 1000 splits the 2500-byte body into 0-999, 1000-1999 and 2000-2499.
            // These follow a one-byte bytes=0-0 request, as the ranges assertion checks.
            val manager = DownloadManager(
                DownloadStore(storeFile),
                File(dir, "audio"),
                { _, _ -> StreamInfo(url, "audio/wav", 128, null, null) },
                OkHttpChunkFetcher(OkHttpClient()),
                chunkBytes = 1000,
            )
            manager.enqueue(track("v1"))
            // Ten seconds of real time at most; past it the loop stops and the assertions below
            // fail on the state.
            val deadline = System.currentTimeMillis() + 10_000
            // Memory leads the file: wait until the store's file holds DONE before reloading from it.
            while (DownloadStore(storeFile).recordFor("v1")?.state != DownloadState.DONE && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
            // single() also checks that the one enqueued track produced exactly one record.
            val done = manager.records.value.single()
            assertEquals(DownloadState.DONE, done.state)
            assertEquals(2500L, done.totalBytes)
            assertTrue(ranges.containsAll(listOf("bytes=0-0", "bytes=0-999", "bytes=1000-1999", "bytes=2000-2499")))

            // The second manager's resolver throws if it is called, so playback must come from the
            // stored record and the file on disk.
            val reloaded = DownloadManager(DownloadStore(storeFile), File(dir, "audio"), { _, _ -> error("unused") }, OkHttpChunkFetcher(OkHttpClient()))
            val playback = reloaded.downloadedPlayback("v1")!!
            // The saved file equals the served body byte for byte, and the mime type from the
            // StreamInfo was kept.
            assertArrayEquals(body, playback.file.readBytes())
            assertEquals("audio/wav", playback.mimeType)
        } finally {
            // Stops the server and removes the temp directory even when an assertion fails.
            server.stop(0)
            dir.deleteRecursively()
        }
    }
}
