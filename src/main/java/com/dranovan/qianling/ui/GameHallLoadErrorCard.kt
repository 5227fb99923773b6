package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.textMuted

/**
 * Error card for a failed game-list load: a title, the error text from loadErr, and a
 * retry button.
 */
@Composable
private fun LazyItemScope.GameHallLoadErrorCard(
    loadErr: MutableState<String>,
    retryTick: MutableState<Int>,
) {
    QianlingCard(modifier = Modifier.fillMaxWidth()) {
        Text("游戏列表没拉到", style = MaterialTheme.typography.titleSmall)
        Text(
            loadErr.value,
            style = MaterialTheme.typography.bodySmall,
            color = textMuted,
        )
        // 递增 tick 以触发重新拉取
        val onRetry = remember {
            {
                // Unkeyed remember keeps the retryTick from first composition; each tap yields
                // a new value (0 → 1 → 2).
                retryTick.value = retryTick.value + 1
            }
        }
        TextButton(onClick = onRetry) { Text("重试") }
    }
}
