package dev.calnonex.offleash.host

import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import androidx.media3.session.MediaSessionService
import dev.calnonex.offleash.OffleashApp
import dev.calnonex.offleash.playback.PlaybackService
import java.lang.reflect.Method
import offleash.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.TestLifecycleApplication
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric host (not part of the app): the app as Android would run it, with its servers pointed at
 * the replacement server in stubs/ (one per JVM) and PlaybackService bindable, as a device would bind it.
 */
class HostApp : OffleashApp(), TestLifecycleApplication {
    private var service: ServiceController<PlaybackService>? = null

    override fun onCreate() {
        System.setProperty("offleash.server", server.baseUrl)
        val cn = ComponentName(this, PlaybackService::class.java)
        shadowOf(this).setComponentNameAndServiceForBindService(cn, LazyBinder {
            val controller = Robolectric.buildService(PlaybackService::class.java).create().also { service = it }
            controller.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(cn))!!
        })
        super.onCreate()
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        // Static state outlives a test under Robolectric: one session, player and cache per test.
        runCatching { container.mediaController?.release() }
        runCatching { service?.destroy() }
        runCatching { container.player.release() }
        server.refusedVideoIds.clear()
        server.failWhen = { _, _ -> false }
    }

    /** Creates the service on first use, as the system does when a client binds. */
    private class LazyBinder(create: () -> IBinder) : Binder() {
        private val real by lazy(create)
        override fun queryLocalInterface(descriptor: String): IInterface? = real.queryLocalInterface(descriptor)
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = real.transact(code, data, reply, flags)
    }

    companion object {
        val server: StubServer by lazy { StubServer().start() }
    }
}
