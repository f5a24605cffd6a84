package dev.calnonex.offleash.core.error

/**
 * The network layer couldn't deliver a response at all. Distinct from
 * [ParseFailure]: the payload never arrived. [networkDetail], when not blank,
 * is appended to the message.
 */
class NetworkFailure(val networkDetail: String?) : OffleashException(
    "Couldn't reach YouTube Music — check your connection." +
        if (!networkDetail.isNullOrBlank()) " ($networkDetail)" else "",
)
