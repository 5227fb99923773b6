/*
 * Builds the top of the my-fish list: a row with back and create buttons, then the title and a
 * hint about the five-fish limit. The caller shares the busy, creating and msg state with it. This
 * code only reads busy and only writes creating and msg, so the caller must react to those
 * changes.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dranovan.qianling.ui.components.QHint

/** 我的鱼列表标题行。 */
class MyFishScreenHeader(
    private val onBack: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val creating: MutableState<Boolean>,
    private val msg: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onBack) { Text("← 返回") }
            // The weighted spacer pushes the create button to the right end of the row.
            Spacer(Modifier.weight(1f))
            // Starting creation also clears msg so no old message stays shown. The button is
            // disabled while busy is true.
            TextButton(
                onClick = { creating.value = true; msg.value = "" },
                enabled = !busy.value,
            ) { Text("+ 新建自己的鱼") }
        }
        Text("我的鱼", style = MaterialTheme.typography.headlineSmall)
        QHint("一个账号最多 5 条。")
    }
}
