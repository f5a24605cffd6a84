/*
 * A no-argument callback that plays the list of finished downloads, starting at this record's
 * position and matching on video id.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.DownloadRecord

internal class PlayDownloadedTrack(
    private val doneTracks: List<Track>,
    private val container: AppContainer,
    private val record: DownloadRecord,
) : () -> Unit {
    // Play this downloaded track from the downloaded set.
    override fun invoke() {
        // If the video id is not in doneTracks, indexOfFirst returns -1 and nothing plays. If the
        // id appears twice, playback starts at the first match.
        val startIndex = doneTracks.indexOfFirst { it.videoId == record.videoId }
        if (startIndex >= 0) container.queueController.playTracks(doneTracks, startIndex)
    }
}
