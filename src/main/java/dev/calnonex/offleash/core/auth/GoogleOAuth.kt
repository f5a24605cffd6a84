package dev.calnonex.offleash.core.auth

/** Google OAuth endpoints, scopes and grant types. */
object GoogleOAuth {
    /** Google's OAuth 2.0 authorization endpoint. */
    const val AUTHORIZATION_URL: String = "https://accounts.google.com/o/oauth2/v2/auth"

    /** Google's OAuth 2.0 device-grant endpoint. */
    const val DEVICE_CODE_URL: String = "https://oauth2.googleapis.com/device/code"

    /** The shared `/token` endpoint, used for code exchange and refresh. */
    const val TOKEN_URL: String = "https://oauth2.googleapis.com/token"

    /** Google's token revocation endpoint. */
    const val REVOKE_URL: String = "https://oauth2.googleapis.com/revoke"

    /** Where the user enters a device-grant `user_code`. */
    const val VERIFICATION_URL: String = "https://www.google.com/device"

    /** `youtube` first, then the `openid profile email` trio. */
    const val SCOPE: String =
        "https://www.googleapis.com/auth/youtube " +
            "openid profile email"

    /** The YouTube account scope on its own. */
    const val YOUTUBE_SCOPE: String = "https://www.googleapis.com/auth/youtube"

    /** The OpenID Connect `userinfo` endpoint. */
    const val USERINFO_URL: String = "https://openidconnect.googleapis.com/v1/userinfo"

    /** The RFC 8628 device-code `grant_type`. */
    const val GRANT_TYPE_DEVICE_CODE: String = "urn:ietf:params:oauth:grant-type:device_code"

    /** The OAuth 2.0 `grant_type` for the authorization-code exchange. */
    const val GRANT_TYPE_AUTHORIZATION_CODE: String = "authorization_code"
}
