package dev.calnonex.offleash.core.error

/**
 * Both player-call roads were refused. [accountError] is the authenticated
 * road's refusal, [anonymousError] the anonymous road's; both go into the
 * message.
 */
class AllRoadsRefused(
    val accountError: OffleashException,
    val anonymousError: OffleashException,
) : OffleashException(
    "YouTube won't play this track on either road — account road: " +
        "${accountError.message} anonymous road: ${anonymousError.message}",
)
