package dev.calnonex.offleash.data

/**
 * Download failure with a readable message.
 */
class DownloadFailed(message: String) : Exception(message)
