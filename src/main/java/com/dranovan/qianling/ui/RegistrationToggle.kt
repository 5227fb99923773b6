/*
 * Shows a card with the registration state and a button that flips it. The nullable open value
 * sets the hint and label, and null disables the button. A click sends the inverse state through
 * Api.setRegistrationOpen in the caller's scope, then calls onOpen on success or onMsg on failure.
 * The card keeps no state of its own.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dranovan.qianling.data.Api
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.theme.QianlingCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 注册区块：总闸 / 是否需要邀请码。 */
@Composable
internal fun LazyItemScope.RegistrationToggle(
    open: Boolean?,
    scope: CoroutineScope,
    token: String,
    onOpen: (Boolean) -> Unit,
    onMsg: (String) -> Unit,
) {
    QianlingCard(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("开放注册", style = MaterialTheme.typography.titleSmall)
                // The three branches cover every value of Boolean?, so no else branch is needed.
                val regHint = when (open) {
                    true -> "现在谁都能注册，不用邀请码"
                    false -> "现在需要邀请码才能注册"
                    null -> "读取中…"
                }
                QHint(regHint)
            }
            // Because enabled is open != null, the fallback false in next never applies. A click
            // therefore always inverts a known value.
            TextButton(
                onClick = {
                    // 点击就是取反：关 ↔ 开。
                    val next = !(open ?: false)
                    scope.launch {
                        // A blank token ends the coroutine with no request and no message.
                        if (token.isBlank()) return@launch
                        try {
                            withContext(Dispatchers.IO) { Api.setRegistrationOpen(token, next) }
                            // Runs only after the IO call returns without throwing. The label
                            // changes only if the caller feeds next back as open.
                            onOpen(next)
                        } catch (_: Exception) {
                            // Every exception gives the same retry message, and open stays
                            // unchanged.
                            onMsg("没有改成功，再试一次")
                        }
                    }
                },
                enabled = open != null,
            ) {
                // 开放注册时用金色标出当前状态
                Text(
                    if (open == true) "关上" else "打开",
                    color = if (open == true) com.dranovan.qianling.ui.theme.Gold500 else MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
