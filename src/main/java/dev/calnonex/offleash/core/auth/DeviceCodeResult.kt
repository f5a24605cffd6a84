package dev.calnonex.offleash.core.auth

/**
 * Outcome of the initial device-code request: an [Issued] code or a [Failed]
 * request.
 */
sealed interface DeviceCodeResult {
    data class Issued(
        val code: DeviceCode,
    ) : DeviceCodeResult

    /**
     * Only a detail text is kept; no code is issued.
     */
    data class Failed(
        val detail: String,
    ) : DeviceCodeResult
}
