package dev.calnonex.offleash.core.auth

/**
 * A device-grant code. Value type only.
 *
 * [deviceCode] is the code the app polls with; [userCode] is the short code
 * the user types at [verificationUrl]. [intervalSeconds] is the poll
 * interval. [expiresInSeconds] is the lifetime of [deviceCode].
 */
data class DeviceCode(
    val deviceCode: String,
    val userCode: String,
    val verificationUrl: String,
    val intervalSeconds: Long,
    val expiresInSeconds: Long,
)
