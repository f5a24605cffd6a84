/*
 * The Application subclass installs crash reporting, then builds the single AppContainer that the
 * activity reads. It also supplies Coil's shared image loader.
 */
package dev.calnonex.offleash

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import dev.calnonex.offleash.data.CrashReporter

open class OffleashApp : Application(), ImageLoaderFactory {

    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    /**
     * Memory cache is capped at 15% of available memory, and the disk cache at 64 × 1024 × 1024 =
     * 67,108,864 bytes under cacheDir.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.15).build() }
        .diskCache {
            DiskCache.Builder()
                .directory(cacheDir.resolve("image_cache"))
                .maxSizeBytes(64L * 1024 * 1024)
                .build()
        }
        .crossfade(false)
        .build()

    override fun onCreate() {
        super.onCreate()
        // Installed before the container is built, which does file, WebView and player setup.
        CrashReporter.install(this)
        container = AppContainer(this)
    }
}
