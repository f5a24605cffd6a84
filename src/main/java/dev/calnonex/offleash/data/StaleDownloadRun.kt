package dev.calnonex.offleash.data

/**
 * Thrown when the download record changed hands mid-run.
 */
internal class StaleDownloadRun : Exception("the download record changed hands mid-run")
