/*
 * Runs a Spotify playlist import as a small state machine kept in remembered Compose state. The
 * link text and its error message feed start(), which parses a playlist id, switches the screen to
 * progress and launches the importer on the composition's coroutine scope. After that, the
 * importer's progress callback, its outcome or any exception each replace the single ui value. The
 * when block at the bottom then draws whichever state is current. The launched Job is kept so the
 * progress screen's Cancel button can stop it, and because start() is only wired to controls
 * inside the entry form, a new import can only begin from that form.
 */
package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.error.NetworkFailure
import dev.calnonex.offleash.core.spotify.SpotifyLink
import dev.calnonex.offleash.data.SpotifyImporter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Imports a public Spotify playlist from its share link. The importer matches each song
// on YouTube Music and saves the result as one of the user's playlists; no Spotify
// account or sign-in is involved.
//
// The import runs on this screen's coroutine scope. Cancelling it returns to the entry
// form; network and other failures show a message with a way back to the form.
@Composable
fun SpotifyImportScreen(
    container: AppContainer,
    /** Prefills the link field. */
    initialLink: String = "",
    onOpenPlaylist: (playlistId: String) -> Unit = {},
    onDone: () -> Unit = {},
) {
    // This scope belongs to the composition, so the import coroutine launched on it is cancelled
    // if this screen leaves composition.
    val scope = rememberCoroutineScope()
    var link by remember { mutableStateOf(initialLink) }
    var inputError by remember { mutableStateOf<String?>(null) }
    var ui by remember { mutableStateOf<ImportUiState>(ImportUiState.Entry) }
    // This is a plain MutableState, not a delegate, and it is only read inside the Cancel click
    // handler. Storing the Job therefore never triggers a recomposition.
    val job = remember { mutableStateOf<Job?>(null) }

    fun start() {
        // A null id means the text wasn't recognised as a playlist link; the function returns
        // before touching ui or launching anything.
        val id = SpotifyLink.extractPlaylistId(link)
        if (id == null) {
            inputError = "That doesn't look like a Spotify playlist link. In Spotify, " +
                "open the playlist, tap Share, then Copy link, and paste it here."
            return
        }
        inputError = null
        // This is set before launching so the progress screen appears at once. With total 0, the
        // progress text reads "Reading the playlist…" until the first callback reports a real
        // total.
        ui = ImportUiState.Working(done = 0, total = 0)
        // The Job is kept so Cancel can reach it. Each start() overwrites the previous reference.
        job.value = scope.launch {
            try {
                // Each progress callback replaces ui with a fresh Working value. For example, a
                // call with done 3 and total 50 renders "Finding your songs… 3 of 50".
                when (
                    val outcome = container.spotifyImporter.import(id) { done, total ->
                        ui = ImportUiState.Working(done, total)
                    }
                ) {
                    is SpotifyImporter.Outcome.Done ->
                        ui = ImportUiState.Done(outcome.report)
                    // NotPublic is matched by equality with no payload, while Done and Unreadable
                    // are matched by type; only Done's report is used.
                    SpotifyImporter.Outcome.NotPublic ->
                        ui = ImportUiState.Failed(
                            "That playlist isn't public — in Spotify, open the playlist, " +
                                "tap …, and turn on Public, then try again.",
                        )
                    is SpotifyImporter.Outcome.Unreadable ->
                        ui = ImportUiState.Failed(
                            "Spotify's page came back in a shape OffLeash doesn't " +
                                "understand yet, so nothing was imported. Trying again " +
                                "later is safe.",
                        )
                }
            } catch (_: CancellationException) {
                // This must come before the generic Exception catch. Otherwise pressing Cancel
                // would be caught as a failure and show the error screen instead of returning to
                // the form. The link text survives because only ui changes.
                ui = ImportUiState.Entry
            } catch (_: NetworkFailure) {
                // This comes ahead of the catch-all so that connection problems get their own
                // message rather than the generic one.
                ui = ImportUiState.Failed(
                    "Couldn't reach Spotify — check your connection and try again.",
                )
            } catch (_: Exception) {
                // Any other exception from the import ends here, and its details are not shown to
                // the user.
                ui = ImportUiState.Failed(
                    "Something went wrong while importing, so nothing was saved. Trying again is safe.",
                )
            }
        }
    }

    // The current value is captured into state so each branch can smart-cast it and read its
    // fields.
    when (val state = ui) {
        ImportUiState.Entry -> Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text(
                "Import from Spotify",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Paste a Spotify playlist link and OffLeash will find its songs on " +
                    "YouTube Music and save them here as one of your playlists — the " +
                    "whole songs, ad-free. No Spotify account or sign-in is needed; " +
                    "the playlist just has to be public.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            // Editing the text clears inputError, so the red state and message disappear on the
            // first keystroke. When there is no error, the supportingText slot is null rather than
            // an empty Text.
            OutlinedTextField(
                value = link,
                onValueChange = {
                    link = it
                    inputError = null
                },
                label = { Text("Playlist link") },
                placeholder = { Text("open.spotify.com/playlist/…") },
                modifier = Modifier.fillMaxWidth(),
                isError = inputError != null,
                supportingText = inputError?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { start() }),
            )
            Spacer(Modifier.height(12.dp))
            // enabled gates only this button. The keyboard Done action calls start() even for
            // blank text, so on that path start()'s null-id check is what stops the import.
            Button(
                onClick = { start() },
                enabled = link.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Import") }
            Spacer(Modifier.height(24.dp))
            Text(
                "For your Liked Songs: in Spotify, select all of them, add them to a " +
                    "new playlist, make it Public, then import its link here.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "Playlists of any size import whole — OffLeash reads every song " +
                    "Spotify lists publicly, not just the first page.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        is ImportUiState.Working -> Column(
            Modifier.fillMaxSize().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            CircularProgressIndicator(Modifier.size(40.dp))
            Spacer(Modifier.height(16.dp))
            // The two-line wording switches on total. For example, Working(0, 0) shows "Reading
            // the playlist…", while Working(12, 40) shows "Finding your songs… 12 of 40".
            Text(
                if (state.total > 0) "Finding your songs… ${state.done} of ${state.total}"
                else "Reading the playlist…",
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Each song is matched on YouTube Music before it's saved.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(24.dp))
            // The safe call covers a null job. Cancelling makes the import coroutine throw
            // CancellationException, which the catch in start() turns back into the entry form.
            OutlinedButton(
                onClick = {
                    job.value?.cancel()
                }
            ) { Text("Cancel") }
        }

        is ImportUiState.Done -> {
            val report = state.report
            // The list has three parts in order: one header item, an optional unmatched-songs
            // section, and a trailing spacer.
            LazyColumn(Modifier.fillMaxSize().padding(16.dp)) {
                item {
                    Text(
                        report.playlistName,
                        style = MaterialTheme.typography.titleLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Imported ${report.importedCount} new songs.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // When alreadyHadCount is 0 this line is left out entirely, so only the
                    // imported count shows.
                    if (report.alreadyHadCount > 0) {
                        Text(
                            "Already had ${report.alreadyHadCount} of them.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // For an incomplete listing, a known playlistTotal picks the first message.
                    // For example, a total of 250 with tracksRead 100 reads "Spotify lists 250
                    // songs… only 100 could be read". A null total falls through the elvis
                    // operator to the first-100 explanation.
                    if (!report.listingComplete) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            report.playlistTotal?.let {
                                "Spotify lists $it songs in this playlist, but only " +
                                    "${report.tracksRead} could be read this time — the " +
                                    "rest weren't imported. Trying again usually gets them."
                            } ?: "Spotify's public page only shows the first 100 songs " +
                                "of a playlist, and the full list couldn't be loaded this " +
                                "time — this import covers the first 100.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                    // Open playlist hands report.playlistId to the caller, and Back calls onDone.
                    // Neither button resets ui, so what happens next is up to the caller.
                    Row {
                        Button(
                            onClick = { onOpenPlaylist(report.playlistId) }
                        ) { Text("Open playlist") }
                        Spacer(Modifier.width(12.dp))
                        OutlinedButton(onClick = onDone) { Text("Back to Library") }
                    }
                }
                // When every song matched, the heading, its hint and the list are all skipped.
                // When it is shown, the heading's count is unmatched.size.
                if (report.unmatched.isNotEmpty()) {
                    item {
                        Spacer(Modifier.height(20.dp))
                        Text(
                            "Couldn't match ${report.unmatched.size} songs on YouTube Music",
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        Text(
                            "Retry works later — this isn't a setting you can fix.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                    // These items have no keys, so LazyColumn identifies each row by its position
                    // in report.unmatched.
                    items(report.unmatched) { entry ->
                        Column(Modifier.padding(vertical = 4.dp)) {
                            Text(
                                entry.title,
                                style = MaterialTheme.typography.bodyLarge,
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // Artists are joined with commas, so ["A", "B"] shows as "A, B". Both
                            // this line and the title are capped at one line with an ellipsis.
                            Text(
                                entry.artists.joinToString(", "),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // This spacer gives the end of the scrolled list some bottom margin.
                item { Spacer(Modifier.height(24.dp)) }
            }
        }

        is ImportUiState.Failed -> Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text(
                "Import didn't finish",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                state.message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(16.dp))
            // This only returns to the form, and the previous link is still in the field because
            // link state was never cleared. The user has to press Import again to restart.
            Button(onClick = { ui = ImportUiState.Entry }) { Text("Try again") }
        }
    }
}
