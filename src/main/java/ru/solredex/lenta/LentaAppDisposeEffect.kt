/*
 * Serves as a DisposableEffect result: when Compose disposes the effect, dispose detaches the
 * given observer from the owner's lifecycle.
 */
package ru.solredex.lenta

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LentaAppDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
