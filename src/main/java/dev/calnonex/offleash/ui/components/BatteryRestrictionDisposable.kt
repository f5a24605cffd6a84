/*
 * Unregisters the resume observer that BatteryRestrictionCard adds, once its DisposableEffect
 * leaves composition or the owner key changes.
 */
package dev.calnonex.offleash.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer when the effect is disposed. */
internal class BatteryRestrictionDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
