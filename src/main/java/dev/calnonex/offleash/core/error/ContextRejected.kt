package dev.calnonex.offleash.core.error

/**
 * A server refusal, not a transport failure: the request reached the server
 * and came back unusable. Carries the server message plus, when known, the
 * HTTP status and the error envelope's status and reason.
 */
class ContextRejected(
    val serverMessage: String,
    val httpStatus: Int? = null,
    val serverStatus: String? = null,
    val serverReason: String? = null,
) : OffleashException(
    "YouTube refused the app's request — the API has likely changed. " +
        "(server said: $serverMessage)",
)
