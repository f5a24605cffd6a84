package dev.calnonex.offleash.playback

/**
 * Decides whether the one-time startup splash plays. It should appear on a
 * cold launch and not again within the same process.
 *
 * [shownThisProcess] is a process-lifetime flag, and [playbackHasHappened]
 * additionally suppresses the splash if playback is already underway.
 */
object SplashGate {

    /** True once the splash has been shown for the current process. */
    @Volatile
    var shownThisProcess: Boolean = false
        /**
         * Only markShown can set this, and nothing here resets it, so once true it stays true for
         * the life of the process.
         */
        private set

    /**
     * Sticky: true once playback has begun since this process started.
     */
    @Volatile
    var playbackHasHappened: Boolean = false
        /**
         * Only markPlaybackHappened sets this. Once true, shouldShow returns false for the rest of
         * the process, even after media is cleared.
         */
        private set

    /** Marks the splash as shown for this process. */
    fun markShown() {
        // Call this once the splash is displayed; otherwise a later shouldShow still returns true.
        shownThisProcess = true
    }

    /**
     * Latches [playbackHasHappened] once playback starts.
     */
    fun markPlaybackHappened() {
        playbackHasHappened = true
    }

    /**
     * Whether the splash should be shown now.
     */
    fun shouldShow(playerHasMedia: Boolean): Boolean = decideSplash(
        shownThisProcess = shownThisProcess,
        playbackHasHappened = playbackHasHappened,
        playerHasMedia = playerHasMedia,
    )

    /** Total time the splash occupies the screen. */
    const val SPLASH_DURATION_MS = 3_800L
}

/**
 * Pure splash decision. The splash may show only if it has NOT been shown earlier
 * this process [shownThisProcess] AND playback has never started this process
 * [playbackHasHappened] AND no media is loaded yet [playerHasMedia]. Any of these
 * being true means "do not show".
 */
fun decideSplash(
    shownThisProcess: Boolean,
    playbackHasHappened: Boolean,
    playerHasMedia: Boolean,
): Boolean = !shownThisProcess && !playbackHasHappened && !playerHasMedia
