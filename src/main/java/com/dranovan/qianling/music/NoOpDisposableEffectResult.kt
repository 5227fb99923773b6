package com.dranovan.qianling.music

import androidx.compose.runtime.DisposableEffectResult

/**
 * Compose also calls dispose on this result when the effect's keys change.
 */
class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {
        // Called when the effect leaves the composition
    }
}
