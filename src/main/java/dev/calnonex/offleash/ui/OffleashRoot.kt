package dev.calnonex.offleash.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dev.calnonex.offleash.AppContainer
import dev.calnonex.offleash.R
import dev.calnonex.offleash.playback.HalloweenSplash
import dev.calnonex.offleash.playback.PlaybackUiState
import dev.calnonex.offleash.playback.SplashGate
import dev.calnonex.offleash.playback.showLoadingIndicator
import dev.calnonex.offleash.ui.components.ArtworkImage
import dev.calnonex.offleash.ui.player.PlayerScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * Shared by every fade and slide so the enter and exit halves of a transition stay in step.
 */
private const val NAV_TRANSITION_MS = 220

// Routes that show the bottom navigation bar.
private val TOP_LEVEL_ROUTES = setOf("home", "search", "library", "about")

/**
 * Top-level navigation shell.
 *
 * - A startup splash (Halloween-skinned when [HalloweenSplash] is active today) is shown when [SplashGate]
 *   allows it; it is dismissed after a timer or when the splash itself finishes, and fades out.
 * - Screens cross-fade with a slight horizontal slide on push and pop.
 * - The bottom [NavigationBar] is shown only on top-level routes and hidden on inner (detail) screens.
 * - A collapsed [MiniPlayer] (art, title, play/pause, next) sits above the bottom bar while a track is
 *   loaded; tapping it expands the [PlayerScreen] overlay.
 * - The splash and the expanded player hide the system bars (see [TransientSystemBars]).
 * - A named playback error surfaces as a snackbar with a "Try again" action that retries the current track.
 */
@Composable
fun OffleashRoot(container: AppContainer) {
    val navController = rememberNavController()
    val backStack by navController.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route

    val queueState by container.queueController.queueState.collectAsState()
    val playbackState by container.queueController.playbackState.collectAsState()
    val namedError by container.queueController.namedError.collectAsState()

    // The in-app player is an overlay above all screens. This boolean lifts to the root so the
    // system back gesture collapses it (see BackHandler below) rather than popping a screen behind it.
    var playerExpanded by rememberSaveable { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Enabled only while the player is expanded. Otherwise back goes to the navigation stack as
    // usual.
    BackHandler(enabled = playerExpanded) { playerExpanded = false }

    var splashDismissed by remember { mutableStateOf(false) }
    // Decided once and remembered, so the skin cannot switch partway through a session.
    val halloweenSkin = remember { HalloweenSplash.isActiveToday() }
    // Asked once: markShown below flips the gate, and a later recomposition must not end the splash.
    val showSplash = remember { SplashGate.shouldShow(container.player.currentMediaItem != null) } &&
        !splashDismissed

    // Keyed on showSplash. If the splash finishes early through onFinished, showSplash turns
    // false, the effect restarts and the pending delay is cancelled, so the timer never fires
    // after dismissal.
    LaunchedEffect(showSplash) {
        if (showSplash) {
            // Recorded as soon as the splash appears, before the timer, so SplashGate knows it was
            // shown even if it is dismissed early.
            SplashGate.markShown()
            delay(SplashGate.SPLASH_DURATION_MS)
            splashDismissed = true
        }
    }

    // A shared Spotify link is consumed whenever it becomes non-null: the hold is cleared and the
    // importer is opened with the link.
    val pendingSpotifyShare by container.pendingSpotifyShare.collectAsState()
    LaunchedEffect(pendingSpotifyShare) {
        val link = pendingSpotifyShare ?: return@LaunchedEffect
        // A share that starts the app arrives before the NavHost has set its graph: wait for it.
        navController.currentBackStackEntryFlow.first()
        // Cleared before navigating. The effect restarts with null and returns at once, so one
        // share opens the importer exactly once.
        container.pendingSpotifyShare.value = null
        // The link is encoded so its own "?", "&" and "/" cannot break the route's query argument.
        navController.navigate("spotifyImport?link=" + Uri.encode(link))
    }

    // Each new request to show the player expands the in-app player.
    val showPlayerRequests by container.showPlayerRequests.collectAsState()
    // The last request handled is saved, so a recreated composition does not expand the player again.
    var handledPlayerRequests by rememberSaveable { mutableStateOf(0) }
    LaunchedEffect(showPlayerRequests) {
        // The counter starts at 0, which never expands the player. Each increment is a new key, so
        // every request runs once.
        if (showPlayerRequests > handledPlayerRequests) playerExpanded = true
        handledPlayerRequests = showPlayerRequests
    }

    // A playback error shows as a snackbar. Suppressed while the full player is up.
    LaunchedEffect(namedError, playerExpanded) {
        val error = namedError ?: return@LaunchedEffect
        if (playerExpanded) return@LaunchedEffect

        val result = snackbarHostState.showSnackbar(
            message = error,
            actionLabel = "Try again",
            withDismissAction = false,
            duration = SnackbarDuration.Long,
        )

        // Only the action retries. A timeout or a swipe-away leaves the error and the queue as
        // they are.
        if (result == SnackbarResult.ActionPerformed) container.queueController.retryCurrent()
    }

    // Uniform nav callbacks — one place that knows how to open any album/artist/playlist from anywhere.
    val openAlbum: (String) -> Unit = { id -> navController.navigate("album/" + Uri.encode(id)) }
    val openArtist: (String) -> Unit = { id -> navController.navigate("artist/" + Uri.encode(id)) }
    // With no params the query is left off, and the "params" argument falls back to its null
    // default.
    val openPlaylist: (String, String?) -> Unit = { id, params ->
        if (params != null) {
            navController.navigate("playlist/" + Uri.encode(id) + "?params=" + Uri.encode(params))
        } else {
            navController.navigate("playlist/" + Uri.encode(id))
        }
    }

    TransientSystemBars(active = showSplash || playerExpanded)

    // A null route (before the first destination) counts as not top-level. Argument routes such as
    // "album/{id}" never match the set, so detail screens hide the bar.
    val isTopLevel = currentRoute in TOP_LEVEL_ROUTES

    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                // The mini player must clear the nav bar when the bar is hidden (detail screens); the nav bar
                // draws its own inset internally when shown, so only pad here when it isn't there.
                Column(modifier = if (isTopLevel) Modifier else Modifier.navigationBarsPadding()) {
                    // Hidden while the full player is open so the track does not show twice.
                    // MiniPlayer also draws nothing when there is no current track.
                    if (queueState.currentTrack != null && !playerExpanded) {
                        MiniPlayer(container) { playerExpanded = true }
                    }

                    if (isTopLevel) {
                        NavigationBar(containerColor = MaterialTheme.colorScheme.surface, tonalElevation = 0.dp) {
                            navigationBarItems(currentRoute, navController)
                        }
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { paddingValues ->
            NavHost(
                navController = navController,
                startDestination = "home",
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                enterTransition = {
                    val slideSpec = tween<IntOffset>(NAV_TRANSITION_MS)
                    fadeIn(tween(NAV_TRANSITION_MS)) +
                        slideInHorizontally(slideSpec) { width -> width / 8 }
                },
                exitTransition = { fadeOut(tween(NAV_TRANSITION_MS)) },
                popEnterTransition = { fadeIn(tween(NAV_TRANSITION_MS)) },
                popExitTransition = {
                    val slideSpec = tween<IntOffset>(NAV_TRANSITION_MS)
                    fadeOut(tween(NAV_TRANSITION_MS)) +
                        slideOutHorizontally(slideSpec) { width -> width / 8 }
                },
            ) {
                composable("home") { HomeDestination(container, navController, openAlbum, openArtist, openPlaylist)(this, it) }
                composable("charts") { ChartsDestination(container, openAlbum, openArtist, openPlaylist)(this, it) }
                composable("moods") { MoodsDestination(navController, container)(this, it) }
                composable(
                    route = "mood/{params}/{title}",
                    arguments = listOf(navArgument("params") { type = NavType.StringType }, navArgument("title") { type = NavType.StringType }),
                ) { MoodPlaylistsDestination(container, openAlbum, openArtist, openPlaylist)(this, it) }
                composable("search") { SearchDestination(container, openAlbum, openArtist, openPlaylist)(this, it) }
                composable("library") { LibraryDestination(container, navController, openAlbum, openArtist)(this, it) }
                composable(
                    route = "spotifyImport?link={link}",
                    arguments = listOf(navArgument("link") { type = NavType.StringType; nullable = true; defaultValue = null }),
                ) { SpotifyImportDestination(container, navController)(this, it) }
                composable("about") { AboutDestination(container, navController)(this, it) }
                composable("settings") { SettingsDestination(container)(this, it) }
                composable("diagnostics") { DiagnosticsDestination(container)(this, it) }
                composable("album/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                    AlbumDestination(container, openAlbum, openArtist)(this, it)
                }
                composable("artist/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                    ArtistDestination(container, openAlbum, openArtist, openPlaylist)(this, it)
                }
                composable(
                    route = "playlist/{id}?params={params}",
                    arguments = listOf(
                        navArgument("id") { type = NavType.StringType },
                        navArgument("params") { type = NavType.StringType; nullable = true; defaultValue = null },
                    ),
                ) { PlaylistDestination(container, openAlbum, openArtist)(this, it) }
                composable("localPlaylist/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
                    LocalPlaylistDestination(container, openAlbum, openArtist)(this, it)
                }
            }
        }

        // Drawn after the Scaffold in the Box so it covers the screens. It fades out over 250 ms
        // once dismissed.
        AnimatedVisibility(visible = showSplash, exit = fadeOut(tween(250))) {
            // Lets the splash end itself before the 3800 ms timer does.
            val onFinished = { splashDismissed = true }
            if (halloweenSkin) {
                HalloweenSplashScreen(onSkip = onFinished)
            } else {
                SplashScreen(onSkip = onFinished)
            }
        }

        // Drawn last, so the expanded player sits above the screens and the splash.
        if (playerExpanded) {
            PlayerScreen(
                container = container,
                onClose = { playerExpanded = false },
                onAlbumClick = { id ->
                    playerExpanded = false
                    openAlbum(id)
                },
                onArtistClick = { id ->
                    playerExpanded = false
                    openArtist(id)
                },
            )
        }
    }
}

/**
 * The collapsed player bar above the nav bar — art, title, play/pause, next. Tapping the bar opens
 * the full [PlayerScreen]; play/pause and next are their own buttons. Renders nothing when there is
 * no current track.
 */
@Composable
private fun MiniPlayer(container: AppContainer, onOpen: () -> Unit) {
    val queueState by container.queueController.queueState.collectAsState()
    val playbackState by container.queueController.playbackState.collectAsState()
    val track = queueState.currentTrack ?: return

    Surface(
        modifier = Modifier.fillMaxWidth().clickable(
            onClickLabel = "Open the full player",
            onClick = onOpen,
        ),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ArtworkImage(
                artworkUrl = track.thumbnailUrl,
                gradientSeed = null,
                modifier = Modifier.size(44.dp),
                contentDescription = track.title,
            )
            Spacer(Modifier.width(12.dp))

            Column(modifier = Modifier.weight(1f)) {
                Text(track.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurface)
                // An empty artist list gives an empty second line.
                Text(track.artists.joinToString(", "), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            if (showLoadingIndicator(playbackState.isResolving, playbackState.isBuffering)) {
                // A 48 dp box with 12 dp padding leaves a 24 dp spinner in a fixed-size slot where
                // the play/pause button goes.
                CircularProgressIndicator(modifier = Modifier.size(48.dp).padding(12.dp))
            } else {
                IconButton(onClick = { container.queueController.togglePlayPause() }) { playPauseIcon(playbackState) }
            }
            IconButton(onClick = { container.queueController.next() }) { nextIcon() }
        }
    }
}

/** Play or pause, as the button will act. */
@Composable
private fun playPauseIcon(playbackState: PlaybackUiState) {
    if (playbackState.isPlaying) Icon(Icons.Filled.Pause, contentDescription = "Pause")
    else Icon(Icons.Filled.PlayArrow, contentDescription = "Play")
}

@Composable
private fun nextIcon() {
    Icon(Icons.Filled.SkipNext, contentDescription = "Next")
}

/**
 * One item per top-level route. A tap pops back to the start destination (saving its state) so
 * the stack never grows from switching tabs, and a tab reselected keeps its single copy.
 */
@Composable
private fun RowScope.navigationBarItems(currentRoute: String?, navController: NavHostController) {
    listOf(
        Triple("home", R.string.nav_home, Icons.Filled.Home),
        Triple("search", R.string.nav_search, Icons.Filled.Search),
        Triple("library", R.string.nav_library, Icons.Filled.LibraryMusic),
        Triple("about", R.string.nav_about, Icons.Filled.Info),
    ).forEach { (route, label, icon) ->
        NavigationBarItem(
            selected = currentRoute == route,
            onClick = {
                navController.navigate(route) {
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            },
            icon = { Icon(icon, contentDescription = null) },
            label = { Text(stringResource(label)) },
        )
    }
}

// Hides the system bars while the splash or the in-app player is shown, showing them again otherwise;
// hidden bars can be revealed transiently by a swipe.
@Composable
private fun TransientSystemBars(active: Boolean) {
    val context = LocalContext.current
    DisposableEffect(context, active) {
        val window = context.findActivity()?.window
        val controller = if (window != null) WindowCompat.getInsetsController(window, window.decorView) else null
        // Set on every run, before hide, so a swipe can always reveal the bars for a moment while
        // they are hidden.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (active) controller?.hide(WindowInsetsCompat.Type.systemBars()) else controller?.show(WindowInsetsCompat.Type.systemBars())
        // Runs when active changes or the composable leaves, so bars hidden by this effect never
        // stay hidden after the splash or player goes away. Only an effect that hid them shows
        // them again.
        onDispose {
            if (active && window != null) {
                WindowCompat.getInsetsController(window, window.decorView).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}

/**
 * Activity is itself a ContextWrapper, so the check sits inside the loop. The walk returns null
 * when the chain ends at a context that is not a wrapper, and callers then skip all window
 * changes.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
