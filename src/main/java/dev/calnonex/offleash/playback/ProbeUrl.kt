package dev.calnonex.offleash.playback

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Probe [url] with a GET through [client], off the main dispatcher, reading
 * at most the first 2048 bytes of a successful body. Status is captured once
 * the response arrives. A transport error before any status yields null status
 * and the exception's class name — never a URL or a header value.
 */
private suspend fun probeUrl(url: String, client: OkHttpClient): QueueController.ProbeResult =
    withContext(Dispatchers.IO) {
        try {
            client.newCall(
                Request.Builder().url(url)
                    .get().build(),
            ).execute().use { response ->
                val code = response.code
                // Success bodies get a bounded read: an error while reading
                // still reports the code.
                if (code in 200..299) {
                    try {
                        // Buffers at most 2048 bytes; a shorter body only makes request return
                        // false.
                        response.body?.source()?.request(2048)
                    } catch (ignored: Exception) {
                    }
                }
                // Non-2xx codes are reported the same way, with no error name.
                QueueController.ProbeResult(code, null)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below cannot turn it into a result.
            throw e
        } catch (e: Exception) {
            // Status is null here because no response was received.
            QueueController.ProbeResult(null, e.javaClass.simpleName)
        }
    }
