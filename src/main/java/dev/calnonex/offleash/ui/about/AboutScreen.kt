/*
 * Renders a scrollable about page: a battery-restriction card, logo, title, installed version,
 * buttons that call the caller's settings and diagnostics callbacks, description paragraphs, a
 * license summary with an expandable full text, and a list of third-party credits. The version
 * string comes from readVersionName, which is called again on every recomposition and falls back
 * to an empty string. One remembered boolean controls the full license. The license text is read
 * from a raw resource only while that flag is true, and it is keyed on the flag so it is dropped
 * when hidden and read again when reopened. The credit lines are built from the
 * THIRD_PARTY_CREDITS pairs, one centered line per pair, in list order.
 */
package dev.calnonex.offleash.ui.about

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.R
import dev.calnonex.offleash.ui.components.BatteryRestrictionCard

/** Third-party components and their licenses, listed on the about screen. */
private val THIRD_PARTY_CREDITS = listOf(
    "Kotlin standard library" to "Apache License 2.0",
    "Jetpack Compose (UI, Material 3, Navigation, Lifecycle)" to "Apache License 2.0",
    "AndroidX Media3 (ExoPlayer, session, datasource, datasource-okhttp)" to "Apache License 2.0",
    "OkHttp" to "Apache License 2.0",
    "kotlinx-serialization" to "Apache License 2.0",
    "kotlinx-coroutines" to "Apache License 2.0",
    "Coil" to "Apache License 2.0",
)

/** The installed version name, or an empty string if it cannot be read. */
private fun readVersionName(context: Context): String {
    // Starting empty means any exception below, or a null versionName, both end with "" being
    // returned.
    var versionName = ""
    try {
        // Flags 0 asks for no extra package details. getPackageInfo can throw
        // NameNotFoundException, and versionName is nullable in the platform API, so both cases
        // are handled here.
        val name = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        if (name != null) {
            versionName = name
        }
    } catch (e: Exception) {
    }
    return versionName
}

/**
 * onOpenSettings and onOpenDiagnostics default to no-ops, so callers may omit either one.
 * container is accepted but not read here.
 */
@Composable
fun AboutScreen(
    container: AppContainer,
    onOpenSettings: () -> Unit = {},
    onOpenDiagnostics: () -> Unit = {},
) {
    // The composition's context serves both the package manager lookup and the raw resource read.
    val context = LocalContext.current
    // This is not remembered, so the package manager is queried again each time this composable
    // recomposes.
    val versionName = readVersionName(context)
    // Plain remember keeps the flag across recompositions but not across configuration changes,
    // because it is not rememberSaveable. The section therefore always starts collapsed.
    var showFullLicense by remember { mutableStateOf(false) }
    // The flag is the remember key, so flipping it discards the cached value and reruns the block.
    // Opening reads the file again, and closing replaces the cached text with an empty string.
    val licenseText = remember(showFullLicense) {
        if (!showFullLicense) {
            ""
        } else {
            try {
                // use closes the reader even if readText throws. Any exception, including a
                // missing resource, becomes the fixed message that is shown in place of the
                // license.
                context.resources.openRawResource(R.raw.gpl3).bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                "The license text could not be loaded."
            }
        }
    }

    // verticalScroll comes before padding, so the 24dp padding sits inside the scrollable content
    // and scrolls with it. fillMaxSize gives the scroll container a bounded viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        BatteryRestrictionCard()
        Spacer(Modifier.height(16.dp))

        Image(
            painter = painterResource(R.drawable.calnonex_logo),
            contentDescription = "Packhound logo",
            modifier = Modifier.size(160.dp),
        )

        Spacer(Modifier.height(16.dp))

        Text(
            text = "OffLeash Music",
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
        )
        // When readVersionName fell back to "", this shows "Version " with nothing after it.
        Text(
            text = "Version $versionName",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        if ("".isNotEmpty()) {
            Text(
                text = "",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.height(8.dp))

        // The buttons only invoke the callbacks, so with the default no-op lambdas tapping them
        // does nothing.
        TextButton(onClick = onOpenSettings) { Text("Settings") }
        TextButton(onClick = onOpenDiagnostics) { Text("Playback diagnostics") }

        Spacer(Modifier.height(8.dp))
        Text(
            text = "Breed don't fall.",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(24.dp))

        Text(
            text = "OffLeash Music is a Packhound app, built by Northgate Studio. YouTube Music is the music source: it plays music from YouTube Music's own servers through the same unofficial internal API the YouTube Music web app uses. Everything else is OffLeash's own — your playlists, your liked songs, your library and history live only on this device. The app hosts nothing, stores nothing on any server, and sells nothing.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )

        Spacer(Modifier.height(16.dp))

        Spacer(Modifier.height(16.dp))

        Text(
            text = "If you have YouTube Premium, keep it — Premium pays the artists and this app is a different way in, not a replacement for supporting them.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )

        Spacer(Modifier.height(16.dp))

        Text(
            text = "License: OffLeash Music is free software under the GNU General Public License, version 3. You may use, study, share and change it under the terms of that license.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Toggling the flag switches the button label, and through the remember key it also loads
        // or drops the license text.
        TextButton(onClick = { showFullLicense = !showFullLicense }) {
            Text(if (showFullLicense) "Hide the full license" else "Read the full license")
        }

        // The monospace block is composed only while expanded. At that point licenseText holds
        // either the file contents or the error message, never the empty collapsed value.
        if (showFullLicense) {
            Text(
                text = licenseText,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(16.dp))
        }

        Text(
            text = "Built with",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(8.dp))
        // Each pair is destructured and joined with an em dash, so ("OkHttp", "Apache License
        // 2.0") renders as "OkHttp — Apache License 2.0".
        for ((name, license) in THIRD_PARTY_CREDITS) {
            val line = "$name — $license"
            Text(
                text = line,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = "The full dependency ledger, with exact versions, lives in docs/LICENSES.md in the source repository.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(16.dp))

        Text(
            text = "Built in the spirit of the open YouTube Music client category — thanks to the projects that proved a clean, honest client is possible. OffLeash is an independent, clean-room implementation: all code here is our own.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
