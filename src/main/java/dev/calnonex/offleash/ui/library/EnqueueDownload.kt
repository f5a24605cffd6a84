/*
 * A no-argument callback that passes this record's whole track, not just its video id, to the
 * download manager's enqueue.
 */
package dev.calnonex.offleash.ui.library

import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.data.DownloadRecord

internal class EnqueueDownload(
    private val container: AppContainer,
    private val record: DownloadRecord,
) : () -> Unit {
    override fun invoke() {
        container.downloadManager.enqueue(record.track)
    }
}
