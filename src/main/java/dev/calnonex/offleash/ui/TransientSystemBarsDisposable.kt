package dev.calnonex.offleash.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

private class TransientSystemBarsDisposable(
    private val active: Boolean,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        // Only an active effect hid the bars, so only it shows them again; a null window skips
        // restoring them.
        if (active) {
            window?.let { w ->
                WindowCompat.getInsetsController(w, w.decorView)
                    .show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }
}
