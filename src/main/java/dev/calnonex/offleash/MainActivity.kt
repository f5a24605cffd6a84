/*
 * The app's single activity asks for the notification permission, sends Spotify playlist shares
 * into the container, and sets the Compose root. Shares are handled in both onCreate and
 * onNewIntent, so they are picked up whether the share starts the activity or arrives while it is
 * already running.
 */
package dev.calnonex.offleash

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.ContextCompat
import dev.calnonex.offleash.core.spotify.SpotifyLink
import dev.calnonex.offleash.playback.shouldRequestNotificationPermission
import dev.calnonex.offleash.ui.OffleashRoot
import dev.calnonex.offleash.ui.theme.OffleashTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationPermissionIfNeeded()
        // OffleashApp.onCreate runs before any activity is created, so the lateinit container is
        // already set here.
        val container = (application as OffleashApp).container
        handleSpotifyShare(intent, container)
        setContent {
            OffleashTheme { OffleashRoot(container) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent return this newest one.
        setIntent(intent)
        handleSpotifyShare(intent, (application as OffleashApp).container)
    }

    /** Picks a Spotify playlist URL out of an ACTION_SEND share; the UI decides
     *  whether to offer the import from there. */
    private fun handleSpotifyShare(intent: Intent?, container: AppContainer) {
        // Only ACTION_SEND intents with a text extra are considered; anything else returns without
        // changes.
        if (intent?.action != Intent.ACTION_SEND) return
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        // The whole shared text is stored, not only the URL. Text without a playlist link leaves
        // any earlier pending share untouched.
        if (SpotifyLink.containsPlaylistLink(text)) container.pendingSpotifyShare.value = text
    }

    // Asks for the notification permission at most once, when required.
    private fun requestNotificationPermissionIfNeeded() {
        val granted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        val prefs = getSharedPreferences("offleash_prefs", Context.MODE_PRIVATE)
        val asked = prefs.getBoolean("notification_permission_asked", false)
        // The decision comes from the SDK level, the current grant and the stored asked flag, so a
        // denied request is not repeated.
        if (shouldRequestNotificationPermission(Build.VERSION.SDK_INT, granted, asked)) {
            // persist that we've asked before so we don't pester the user again
            prefs.edit().putBoolean("notification_permission_asked", true).commit()
            // commit writes the flag synchronously, so it is stored before the system dialog
            // appears.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE)
        }
    }

    private companion object {
        const val REQUEST_CODE = 1001
    }
}
