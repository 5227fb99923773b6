package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each member is created once when this object loads, so every use passes the same lambda
 * instance.
 */
@Suppress("NOTHING_TO_INLINE", "unused")
internal object ComposableSingletonsPermissionGuideKt {
    @JvmField
    internal val permissionGuideButtonA: @Composable RowScope.() -> Unit = permissionGuideButtonALambda
    @JvmField
    internal val permissionGuideButtonB: @Composable RowScope.() -> Unit = permissionGuideButtonBLambda
    @JvmField
    internal val skipButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "先跳过，直接进",
        )
    }
}
