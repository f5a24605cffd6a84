package dev.calnonex.offleash.ui.components

import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.data.DownloadManager
import dev.calnonex.offleash.data.LikeController

/** Bag of track-level actions. */
class TrackActions(
    val onStartRadio: (Track) -> Unit,
    val onArtistClick: (String) -> Unit,
    val onAlbumClick: (String) -> Unit,
    val onShowPlayer: () -> Unit,
    val likeController: LikeController?,
    val onDownload: (Track) -> Unit,
    val downloadManager: DownloadManager? = null,
)
