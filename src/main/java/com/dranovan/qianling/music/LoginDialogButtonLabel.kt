/*
 * Composable button text that reads the shared busy flag, switching between checking and login
 * labels while a cookie check runs.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 渲染校验按钮文字。 */
@Composable
internal fun RowScope.LoginDialogButtonLabel(busy: MutableState<Boolean>) {
    Text(if (busy.getLoginBusy()) "校验中…" else "登录")
}

/** 读取校验中状态。 */
private fun MutableState<Boolean>.getLoginBusy(): Boolean = value
