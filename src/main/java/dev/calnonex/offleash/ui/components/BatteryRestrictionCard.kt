/*
 * Decides whether to show a battery-optimization prompt, and lets the user open the system
 * exemption screen or hide the prompt for good. The composable reads two values when it first
 * composes: the restriction status from PowerManager and a dismissed flag from private shared
 * preferences. A lifecycle observer refreshes both on resume, and BatteryRestrictionDisposable
 * unregisters it later. shouldShowBatteryCard combines the two values before any UI is emitted.
 */
package dev.calnonex.offleash.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.calnonex.offleash.playback.shouldShowBatteryCard

/**
 * The first read, the resume refresh and the dismiss write all use this file and key; if they
 * differed, a dismissal would not survive a resume.
 */
private const val PREFS_FILE = "offleash_prefs"
private const val KEY_BATTERY_CARD_DISMISSED = "battery_card_dismissed"

/**
 * Card asking the user to exempt the app from battery optimizations so
 * background play isn't stopped.
 *
 * The restriction status and the dismissed flag are re-read on `ON_RESUME`,
 * so returning from the system settings screen updates the card without an
 * explicit dismiss tap.
 */
@Composable
fun BatteryRestrictionCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE) }
    // remember keeps this state across recompositions, so after the first read only the resume
    // observer changes it.
    val isRestricted = remember { mutableStateOf<Boolean>(readIsRestricted(context)) }
    val dismissed = remember {
        mutableStateOf(prefs.getBoolean(KEY_BATTERY_CARD_DISMISSED, false))
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner disposes the old observer before a fresh one is
    // registered.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                isRestricted.value = readIsRestricted(context)
                dismissed.value = prefs.getBoolean(KEY_BATTERY_CARD_DISMISSED, false)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        BatteryRestrictionDisposable(lifecycleOwner, observer)
    }

    // When this returns false, the composable emits nothing at all, so no empty Card is left in
    // the layout.
    if (!shouldShowBatteryCard(isRestricted = isRestricted.value, dismissed = dismissed.value)) {
        return
    }

    Card(modifier = modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Allow background play",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = "Android may stop background play for OffLeash. " +
                    "Tap to allow unrestricted background use.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = {
                    try {
                        // The package URI aims the request at this app alone; if this screen can't
                        // be launched, the catch tries the generic list instead.
                        val intent = Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        ).setData(Uri.parse("package:${context.packageName}"))
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        // Fall back to the generic battery-optimization screen.
                        try {
                            context.startActivity(
                                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            )
                        } catch (_: Exception) {
                            // Neither settings screen could be opened.
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Allow")
            }
            // commit writes synchronously before the state flips, so an immediate ON_RESUME
            // re-read finds true rather than the old false.
            TextButton(
                onClick = {
                    prefs.edit().putBoolean(KEY_BATTERY_CARD_DISMISSED, true).commit()
                    dismissed.value = true
                },
            ) {
                Text("Dismiss")
            }
        }
    }
}

/**
 * A null PowerManager leaves ignoring false, so it reports restricted; any thrown exception
 * reports not restricted instead.
 */
private fun readIsRestricted(context: Context): Boolean {
    return try {
        val pm = context.getSystemService(PowerManager::class.java)
        val ignoring = pm?.isIgnoringBatteryOptimizations(context.packageName) ?: false
        !ignoring
    } catch (_: Exception) {
        false
    }
}
