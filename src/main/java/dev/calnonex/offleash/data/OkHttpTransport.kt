package dev.calnonex.offleash.data

import dev.calnonex.offleash.playback.PlaybackDiagnostics
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Shared OkHttp client. Google video GETs pass through [RangeInterceptor], which shapes them
 * using the per-URL [StreamWindowStore] window and reports every load to [diagnostics].
 */
fun buildSharedClient(
    diagnostics: PlaybackDiagnostics,
    streamWindows: StreamWindowStore = StreamWindowStore(),
): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(20, TimeUnit.SECONDS)
    // Whole-call deadline so a hung request cannot stall its caller indefinitely.
    .callTimeout(60, TimeUnit.SECONDS)
    .addInterceptor(
        RangeInterceptor(
            windowStore = streamWindows,
            onGoogleVideoResponse = { code, host, shape ->
                diagnostics.recordStreamLoad(code, host, shape)
            },
        ),
    )
    .build()
