package dev.calnonex.offleash.playback

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import dev.calnonex.offleash.MainActivity
import dev.calnonex.offleash.OffleashApp
import dev.calnonex.offleash.R

/**
 * The Media3 background-playback service. Builds a [MediaSession] over a [QueueTransportPlayer]
 * wrapping the app container's player and queue controller, and shows the playback notification
 * on its own channel.
 */
class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // setChannelName takes a string resource id.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this)
                .setNotificationId(PLAYBACK_NOTIFICATION_ID)
                .setChannelId(PLAYBACK_CHANNEL_ID)
                .setChannelName(R.string.playback_channel_name)
                .build(),
        )
        val app = application as OffleashApp
        val container = app.container
        // The transport wraps the container's player and queue controller; the service only
        // builds and holds it.
        val transport = QueueTransportPlayer(container.player, container.queueController)
        // Session activity opens MainActivity. singleTop so a tap doesn't stack a second instance.
        mediaSession =
            MediaSession.Builder(this, transport)
                .setSessionActivity(
                    PendingIntent.getActivity(
                        this,
                        0,
                        Intent(this, MainActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                .build()
        addSession(mediaSession!!)
        container.playbackDiagnostics.recordServiceRunning(true)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    override fun onTaskRemoved(rootIntent: Intent?) {
        // User swiped the app from recents. Self-stop only when playback isn't intended, so the
        // service and session don't linger. We check this via playWhenReady (intended state),
        // which is synchronously correct — player.isPlaying can transiently be false mid-transition.
        val player = mediaSession?.player
        if (player != null && !player.playWhenReady) {
            stopSelf()
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onTimeout(
        startId: Int,
        fgsType: Int,
    ) {
        // Stop playback directly so a timeout also tears down the stream.
        try {
            val app = application as OffleashApp
            app.container.queueController.stopPlayback()
        } catch (_: Exception) { }
        // Stop the service instead of letting the timeout escalate into a crash.
        stopSelf()
    }

    override fun onDestroy() {
        // Record service-death. onDestroy is the authoritative not-running signal.
        try {
            val app = application as OffleashApp
            app.container.playbackDiagnostics.recordServiceRunning(false)
        } catch (_: Exception) { }
        mediaSession?.release()
        mediaSession = null
        super.onDestroy()
    }

    companion object {
        const val PLAYBACK_CHANNEL_ID = "offleash_playback"
        const val PLAYBACK_NOTIFICATION_ID = 1001
    }
}
