package com.dranovan.qianling.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/**
 * Back navigation via [BackHandler].
 *
 * Set [enabled] = true to intercept back (call [onBack] to pop).
 * Set [enabled] = false to let system back fall through to normal
 * navigation/behavior (e.g. exiting the app at a tab's root screen).
 */
@Composable
fun SwipeBack(
    onBack: () -> Unit,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // The callback exists only while enabled. When disabled, back goes to the next handler.
    if (enabled) {
        BackHandler(onBack = onBack)
    }
    // Content is shown whether or not back is intercepted.
    content()
}
