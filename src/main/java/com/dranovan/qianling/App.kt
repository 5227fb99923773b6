package com.dranovan.qianling

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.dranovan.qianling.data.NetProbe
import com.dranovan.qianling.ui.AppRoot
import com.dranovan.qianling.ui.theme.QianlingTheme

/** 整个应用：主题 + AppRoot。 */
@Composable
fun App() {
    val ctx = LocalContext.current
    remember { NetProbe.init(ctx) }
    QianlingTheme { AppRoot() }
}
