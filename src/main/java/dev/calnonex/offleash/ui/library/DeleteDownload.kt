/*
 * A no-argument callback that asks the app's download manager to delete the download for this
 * record's video id.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.data.DownloadRecord

internal class DeleteDownload(
    private val container: AppContainer,
    private val record: DownloadRecord,
) : () -> Unit {
    override fun invoke() {
        container.downloadManager.delete(record.videoId)
    }
}
