package dev.calnonex.offleash.core.auth

/**
 * The class of OAuth client a build carries; [label] is its wire value.
 */
enum class OAuthClientKind(val label: String) {
    /**
     * Labels are matched exactly after trimming, so case must agree.
     */
    OWNER("owner"),
    SHARED("shared"),
    ANDROID("android"),
}
