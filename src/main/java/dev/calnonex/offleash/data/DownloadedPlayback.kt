package dev.calnonex.offleash.data

import java.io.File

/**
 * What playback needs to play a track offline: the downloaded file plus its audio mime type.
 */
data class DownloadedPlayback(val file: File, val mimeType: String?)
