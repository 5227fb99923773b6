/*
 * Renders the nickname and signature inputs inside a caller's Column. Each QField shows a
 * parent-owned MutableState and writes every edit straight back into it, so this class holds no
 * state of its own.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.ui.components.QField

/**
 * 「名字」卡片里的两个字段（昵称 + 个性签名）。
 * 纯展示；状态仍由父屏持有并以引用传入。
 */
class ProfileNameFields(
    private val nick: MutableState<String>,
    private val signature: MutableState<String>,
) {
    /**
     * This extension needs a ColumnScope receiver, so it must be called inside a Column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text("名字", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        QField(nick.value, { nick.value = it }, "昵称（20 字内）")
        Spacer(Modifier.height(10.dp))
        Text("个性签名", style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(6.dp))
        QField(signature.value, { signature.value = it }, "一句话介绍自己（60 字内）")
    }
}
