package dev.calnonex.offleash.data

import kotlinx.serialization.Serializable

/**
 * The shape of the downloads records file.
 */
@Serializable
internal data class DownloadsFile(@kotlinx.serialization.SerialName("downloads") val downloads: List<DownloadRecordDto> = emptyList())
