/*
 * Draws a profile header inside a lazy list item: a back button and a save button on one row, then
 * the partner's name as a heading and a fixed hint. Save runs partnerProfileScreenSave with the
 * shared state holders, and busy both disables the save button and switches its label.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.ui.components.QHint
import kotlinx.coroutines.CoroutineScope

/** 顶栏：返回、保存按钮，以及标题和提示 */
internal class PartnerProfileHeader(
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val token: String,
    private val fish: FishItem,
    private val name: MutableState<String>,
    private val intro: MutableState<String>,
    private val persona: MutableState<String>,
    private val avatar: MutableState<String>,
    private val onSaved: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back only forwards the click to onBack, and it stays enabled while a save is busy.
            TextButton(
                onClick = onBack,
                content = { Text("返回") },
            )
            // Taking all the leftover width pushes the save button to the far right of the row.
            Spacer(Modifier.weight(1f))
            // Caching keeps one click lambda across recompositions until a listed input changes,
            // and it passes on the state holders rather than their values.
            val save = remember(
                scope,
                token,
                fish,
                name,
                intro,
                persona,
                avatar,
                onSaved,
            ) {
                { partnerProfileScreenSave(scope, busy, msg, token, fish, name, intro, persona, avatar, onSaved) }
            }

            // Reading busy.value here recomposes the row when it flips, so the button is disabled
            // while busy is true.
            TextButton(
                onClick = save,
                enabled = !busy.value,
                content = { PartnerProfileSaveButtonLabel(busy)(this) },
            )
        }
        // A blank name such as "  " falls back to the heading "伙伴".
        val displayName = name.value
        Text(
            text = displayName.ifBlank { "伙伴" },
            style = MaterialTheme.typography.headlineSmall,
        )
        QHint("头像、名字、介绍和角色卡都在这里改。")
    }
}
