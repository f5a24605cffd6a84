package dev.calnonex.offleash.playback

import android.os.Build

/**
 * Whether to show the one-time runtime prompt for `POST_NOTIFICATIONS`.
 *
 * @param sdkInt the device's `Build.VERSION.SDK_INT` — below 33 there is nothing to prompt for.
 * @param granted whether the permission is already granted.
 * @param askedBefore whether this one-shot prompt has already run on this install
 *   (see [KEY_NOTIFICATION_PERMISSION_ASKED]).
 */
fun shouldRequestNotificationPermission(sdkInt: Int, granted: Boolean, askedBefore: Boolean): Boolean =
    sdkInt >= Build.VERSION_CODES.TIRAMISU && !granted && !askedBefore

/**
 * The one-shot asked flag is stored under this file and key; renaming either resets the flag, so
 * an ungranted install would be prompted again.
 */
const val NOTIFICATION_PERMISSION_PREFS_FILE = "offleash_prefs"
const val KEY_NOTIFICATION_PERMISSION_ASKED = "notification_permission_asked"
