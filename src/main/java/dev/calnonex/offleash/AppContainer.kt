/*
 * Builds and holds the app's shared objects in one place: one OkHttp client, the browse client,
 * preference and JSON-file stores, the download manager, the ExoPlayer with its on-disk replay
 * cache, the queue controller and a media session controller. Properties initialize in declaration
 * order and later ones read earlier ones. The OkHttp client feeds the browse client, the Spotify
 * reader, downloads and the player's network source, and the queue controller takes the player,
 * the stores and preference lambdas. The init block runs before every property below it, so the
 * leftover files, cookies and web storage are cleared first. The controller connects
 * asynchronously, and the show-player counter is a StateFlow for the UI to observe.
 */
package dev.calnonex.offleash

import android.content.ComponentName
import android.webkit.CookieManager
import android.webkit.WebStorage
import androidx.core.content.ContextCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import dev.calnonex.offleash.core.api.SearchFilters
import dev.calnonex.offleash.core.api.YoutubeiClient
import dev.calnonex.offleash.core.model.FeedItem
import dev.calnonex.offleash.core.model.Track
import dev.calnonex.offleash.core.playback.PlaybackResolver
import dev.calnonex.offleash.core.playback.QualityPreference
import dev.calnonex.offleash.core.spotify.SpotifyPlaylistReader
import dev.calnonex.offleash.data.AppPreferences
import dev.calnonex.offleash.data.DownloadManager
import dev.calnonex.offleash.data.DownloadStore
import dev.calnonex.offleash.data.LikeController
import dev.calnonex.offleash.data.LikedTrackStore
import dev.calnonex.offleash.data.LocalPlaylistStore
import dev.calnonex.offleash.data.OkHttpChunkFetcher
import dev.calnonex.offleash.data.OkHttpTransport
import dev.calnonex.offleash.data.SettingsPreferences
import dev.calnonex.offleash.data.RecentsStore
import dev.calnonex.offleash.data.SpotifyImporter
import dev.calnonex.offleash.data.StreamWindowStore
import dev.calnonex.offleash.data.buildSharedClient
import dev.calnonex.offleash.data.downloadRecordsFileIn
import dev.calnonex.offleash.data.downloadsDirIn
import dev.calnonex.offleash.playback.LyricsRepository
import dev.calnonex.offleash.playback.PlaybackDiagnostics
import dev.calnonex.offleash.playback.PlaybackService
import dev.calnonex.offleash.playback.QueueController
import dev.calnonex.offleash.playback.SpeedUiState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient

/** Hand-wired dependency container — single owner of the player, cache, and data layer. */
class AppContainer(app: OffleashApp) {

    // Set once the MediaController connection resolves (async build completes).
    @Volatile
    var mediaController: MediaController? = null
        private set

    /**
     * Declared after mediaController but before every other property, so this cleanup runs before
     * any store, client or player is created.
     */
    init {
        // Clear leftover legacy account files and any WebView cookies and storage.
        for (name in LEGACY_ACCOUNT_FILES) {
            // Each delete sits in its own try, so a failure on one name is ignored and the rest
            // are still attempted; a missing file just makes delete return false.
            try {
                File(app.noBackupFilesDir, name).delete()
            } catch (e: Throwable) {
            }
        }
        try {
            // Passing null means no completion callback; flush then persists the cookie removal.
            // Any throwable from the WebView classes is swallowed so construction continues.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
        } catch (e: Throwable) {
        }
    }

    /**
     * Created before the network and playback objects, because the OkHttp client, browse client,
     * queue controller and controller callbacks all log into it.
     */
    val playbackDiagnostics = PlaybackDiagnostics()

    /** App-lifetime scope for background work. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * The same instance goes to both the OkHttp client builder and the queue controller, so both
     * work on one shared set of state.
     */
    val streamWindows = StreamWindowStore()
    val okHttpClient = buildSharedClient(playbackDiagnostics, streamWindows)
    /**
     * Browse log messages are forwarded under the "browse" tag.
     */
    val client = YoutubeiClient(OkHttpTransport(okHttpClient), {
        playbackDiagnostics.log("browse", it)
    })
    val appPreferences = AppPreferences.fromContext(app)
    val downloadStore = DownloadStore(downloadRecordsFileIn(app.filesDir))

    // Resolver used to look up the streams that downloads fetch.
    val downloadStreamResolver = PlaybackResolver(client)
    /**
     * The resolver lambda passes only the videoId and quality, with null for the other two
     * arguments, and keeps just the info part of the result. The quality lambda is read when
     * needed, so a preference change applies to later downloads.
     */
    val downloadManager =
        DownloadManager(
            downloadStore,
            downloadsDirIn(app.filesDir),
            { track: Track, quality: QualityPreference ->
                downloadStreamResolver.resolve(track.videoId, null, quality, null).info
            },
            OkHttpChunkFetcher(okHttpClient),
            qualityProvider = { appPreferences.effectiveDownloadQuality() },
        )

    /** Locally persisted liked tracks. */
    val likedTrackStore = LikedTrackStore(File(app.filesDir, "liked_tracks.json"))
    /** Handles like/unlike on top of the liked-track store. */
    val likeController = LikeController(appPreferences, likedTrackStore, appScope)

    // Counter bumped on each request to show the full-screen player.
    private val _showPlayerRequests = MutableStateFlow(0)
    /**
     * Read-only view; only requestShowPlayer changes the value.
     */
    val showPlayerRequests: StateFlow<Int> = _showPlayerRequests

    val settingsPreferences = SettingsPreferences.fromContext(app)

    /** Locally stored playlists, such as Spotify imports. */
    val localPlaylistStore = LocalPlaylistStore(File(app.filesDir, "playlists.json"))

    /** Imports a Spotify playlist by searching for each of its songs. */
    val spotifyImporter =
        SpotifyImporter(
            reader = SpotifyPlaylistReader(OkHttpTransport(okHttpClient)),
            searchSongs = { query ->
                client.search(query, SearchFilters.SONGS)
                    .sections
                    .flatMap { section -> section.items.mapNotNull { (it as? FeedItem.OfTrack)?.track } }
            },
            store = localPlaylistStore,
        )

    /** A Spotify playlist URL shared into the app, awaiting the import prompt. */
    val pendingSpotifyShare = MutableStateFlow<String?>(null)

    val recentsStore = RecentsStore(File(app.filesDir, "recents.json"))

    /** The player's lyrics, synced when LRCLIB has them. */
    val lyricsRepository = LyricsRepository(client)

    /**
     * Built after okHttpClient because buildPlayer uses it for network reads, and before
     * queueController, which needs the player.
     */
    val player: ExoPlayer = buildPlayer(app)

    /**
     * The provider lambdas read preferences at call time rather than capturing values now.
     * localFileProvider lets the queue play a downloaded copy when one exists for the track's
     * videoId. onSpeedStateChanged writes speed and pitch back to preferences, and
     * initialSpeedState reads them from there at construction.
     */
    val queueController = QueueController(
        context = app,
        client = client,
        player = player,
        recentsStore = recentsStore,
        diagnostics = playbackDiagnostics,
        probeClient = okHttpClient,
        streamWindows = streamWindows,
        qualityProvider = { appPreferences.streamQuality },
        localFileProvider = { downloadManager.downloadedPlayback(it.videoId) },
        audioVersionInRadioProvider = { appPreferences.audioVersionInRadio },
        initialSpeedState = SpeedUiState(appPreferences.playbackSpeed, appPreferences.keepPitchAtSpeed),
        onSpeedStateChanged = { state ->
            appPreferences.playbackSpeed = state.speed
            appPreferences.keepPitchAtSpeed = state.preservePitch
        },
    )

    // Null when the controller could not be built.
    val mediaControllerFuture: ListenableFuture<MediaController>? = buildMediaController(app)

    /** Asks the UI to show the full-screen player.
     *  Each call must produce distinguishable StateFlow emissions across rapid
     *  calls; monotonic counter handles that. */
    fun requestShowPlayer() {
        // StateFlow does not emit a value equal to its current one, so each call moves to a new
        // number (0, 1, 2 …) and every request becomes a separate emission.
        _showPlayerRequests.value += 1
    }

    /**
     * Returns null only when building throws synchronously; a later connection failure leaves the
     * future non-null while mediaController stays null.
     */
    private fun buildMediaController(app: OffleashApp): ListenableFuture<MediaController>? =
        try {
            // The token targets PlaybackService inside this app, so the controller talks to that
            // service's session.
            val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
            MediaController.Builder(app, token).buildAsync().also { future ->
                future.addListener({
                    try {
                        // get does not block here because the future is already done; a failed
                        // connection throws and is logged below instead.
                        mediaController = future.get()
                        playbackDiagnostics.log("controller", "MediaController connected")
                    } catch (e: Exception) {
                        playbackDiagnostics.log("controller", "MediaController connection failed (${e.javaClass.simpleName})")
                    }
                }, ContextCompat.getMainExecutor(app))
            }
        } catch (e: Exception) {
            playbackDiagnostics.log("controller", "MediaController build failed (${e.javaClass.simpleName})")
            null
        }

    /**
     * Builds the replay cache, wraps network reads in a cache-first data source, and passes that
     * to the player's media source factory.
     */
    private fun buildPlayer(app: OffleashApp): ExoPlayer {
        // SimpleCache allows only one instance per directory per process, so it is
        // created only here.
        val cache = SimpleCache(
            File(app.cacheDir, "replay-cache"),
            LeastRecentlyUsedCacheEvictor(REPLAY_CACHE_BYTES),
            StandaloneDatabaseProvider(app),
        )
        // Reads check the cache first, and misses go upstream. DefaultDataSource handles
        // non-network URIs itself and sends http(s) through the shared OkHttp client, so player
        // requests use the same client as the rest of the app.
        val mediaSourceFactory = DefaultMediaSourceFactory(
            CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(
                    DefaultDataSource.Factory(app, OkHttpDataSource.Factory(okHttpClient)),
                )
                // Fall back to the network for the rest of a request once a cache read fails.
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR),
        )
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        // With audio focus handling on, the player reacts to focus changes by itself.
        // Becoming-noisy handling pauses when audio output is unplugged. WAKE_MODE_NETWORK keeps
        // the device and Wi-Fi awake during playback.
        return ExoPlayer.Builder(app)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, /* handleAudioFocus= */ true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
    }

    /**
     * 512L shl 20 is 512 × 1,048,576 = 536,870,912 bytes; once the cache passes this, the least
     * recently used entries are evicted.
     */
    private companion object {
        /** 512 MiB LRU cap for the replay cache. */
        private const val REPLAY_CACHE_BYTES = 512L shl 20

        /**
         * File names under noBackupFilesDir that the init block deletes at every startup.
         */
        val LEGACY_ACCOUNT_FILES = listOf(
            "session.bin",
            "google_session.bin",
            "google_pending_grant.bin",
            "google_pending_native_auth.bin",
            "google_signin_seen.txt",
            "own_key.bin",
            "own_key_wizard.bin",
        )
    }
}
