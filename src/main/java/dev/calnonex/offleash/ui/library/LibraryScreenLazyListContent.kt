package dev.calnonex.offleash.ui.library

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.core.model.LocalPlaylist
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.ui.components.TrackActions
import kotlinx.coroutines.CoroutineScope

/**
 * The scrolling content of the library screen's LazyColumn, built from the
 * screen's captured state.
 */
internal class LibraryScreenLazyListContent(
    private val showCreate: MutableState<Boolean>,
    private val likedTracks: State<List<Track>>,
    private val onPlaylistClick: (String) -> Unit,
    private val renameTarget: MutableState<LocalPlaylist?>,
    private val deleteTarget: MutableState<LocalPlaylist?>,
    private val onImportClick: () -> Unit,
    private val playlists: State<List<LocalPlaylist>>,
    private val container: AppContainer,
    private val coroutineScope: CoroutineScope,
    private val actions: TrackActions,
    private val importProgress: State<String?>,
    private val importDialogOpen: MutableState<Boolean>,
    private val searchQuery: State<String>
) : Function1<LazyListScope, Unit> {
    /**
     * Receives the LazyColumn's scope each time the list content is built. Every captured field is
     * forwarded unchanged along with that scope.
     */
    override fun invoke(listScope: LazyListScope) {
            // The State holders are forwarded as they are, not unwrapped, so this object never
            // keeps its own copy of the liked tracks, playlists or query.
            libraryScreenContent(
                showCreate = showCreate,
                likedTracks = likedTracks,
                onPlaylistClick = onPlaylistClick,
                renameTarget = renameTarget,
                deleteTarget = deleteTarget,
                onImportClick = onImportClick,
                playlists = playlists,
                container = container,
                coroutineScope = coroutineScope,
                actions = actions,
                importProgress = importProgress,
                importDialogOpen = importDialogOpen,
                searchQuery = searchQuery,
                listScope = listScope,
            )
        }
}
