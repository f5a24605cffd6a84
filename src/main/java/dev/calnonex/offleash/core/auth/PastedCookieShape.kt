package dev.calnonex.offleash.core.auth

/** What shape a pasted cookie string arrived in. */
enum class PastedCookieShape {
    /**
     * Any exhaustive when expression over this enum must cover a newly added entry.
     */
    COOKIE_HEADER,
    JSON_COOKIE_ARRAY,
    NETSCAPE_COOKIE_FILE,
}
