/*
 * Shows four user settings as one scrolling column: two single-choice lists built from every entry
 * of QualityPreference and DownloadQuality, then two switches. Each value is read from a flow on
 * the preferences object, and each row only calls the matching setter. A radio mark or switch
 * therefore moves only once that flow carries the new value; the composable keeps no state of its
 * own.
 */
package dev.calnonex.offleash.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.playback.QualityPreference
import dev.calnonex.offleash.data.DownloadQuality

/**
 * The user-level settings [dev.calnonex.offleash.data.AppPreferences] holds: stream quality,
 * download quality, audio versions in radio and auto-download of liked songs. Each row writes
 * the preference at once; the app reads them on its next use.
 */
@Composable
fun SettingsScreen(container: AppContainer) {
    // collectAsState without an initial value works on a StateFlow, so the first frame already
    // shows the stored values.
    val preferences = container.appPreferences
    val streamQuality by preferences.streamQualityFlow.collectAsState()
    val downloadQuality by preferences.downloadQualityFlow.collectAsState()
    val audioVersionInRadio by preferences.audioVersionInRadioFlow.collectAsState()
    val autoDownloadLiked by preferences.autoDownloadLikedFlow.collectAsState()

    // Padding here is vertical only; titles and rows set their own horizontal insets, 16 dp for
    // text and switches and 8 dp for radio rows.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 16.dp),
    ) {
        Text(
            text = "Settings",
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        SectionTitle("Stream quality")
        // There is one row per enum entry, in declaration order, so a new entry shows up here with
        // a label made from its name.
        for (quality in QualityPreference.entries) {
            ChoiceRow(
                label = qualityLabel(quality.name),
                selected = quality == streamQuality,
                onClick = { preferences.setStreamQuality(quality) },
            )
        }

        SectionTitle("Download quality")
        // FOLLOW_STREAM gets its own wording, and every other entry is labelled by qualityLabel,
        // so renaming a constant changes the text the user sees.
        for (quality in DownloadQuality.entries) {
            ChoiceRow(
                label = if (quality == DownloadQuality.FOLLOW_STREAM) "Same as stream quality" else qualityLabel(quality.name),
                selected = quality == downloadQuality,
                onClick = { preferences.setDownloadQuality(quality) },
            )
        }

        // The switches have no section title above them, so this gap alone parts them from the
        // download list.
        Spacer(Modifier.height(16.dp))
        SwitchRow(
            label = "Audio versions in radio",
            checked = audioVersionInRadio,
            onCheckedChange = { preferences.setAudioVersionInRadio(it) },
        )
        SwitchRow(
            label = "Download liked songs automatically",
            checked = autoDownloadLiked,
            onCheckedChange = { preferences.setAutoDownloadLiked(it) },
        )
    }
}

/** "BALANCED" reads "Balanced". */
private fun qualityLabel(name: String): String = name.lowercase().replaceFirstChar { it.uppercase() }

/**
 * The 24 dp top padding is what spaces one section from the one before it.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 24.dp, bottom = 8.dp),
    )
}

/** One option of a single choice; the whole row is tappable. */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The row and the RadioButton both call the same onClick, and it fires even on the option
    // already chosen, so the setter can receive the current value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
    }
}

/** An on/off setting; the whole row toggles it. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // A tap on the row sends the negation of the checked value the row was drawn with, the same
    // value the Switch itself would report.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the label take the free width, which pushes the Switch to the row's end.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
        )
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}
