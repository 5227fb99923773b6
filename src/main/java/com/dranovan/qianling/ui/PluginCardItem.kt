package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.TalkPlugin
import com.dranovan.qianling.ui.theme.QianlingCard

/**
 * items 块的样板项：按列表的 index 取模型，渲染单个插件卡片。
 */
class PluginCardItem(
    private val items: List<TalkPlugin>,
    private val ctx: Context,
    private val itemsState: MutableState<List<TalkPlugin>>,
    private val name: MutableState<String>,
    private val content: MutableState<String>,
    private val editing: MutableState<TalkPlugin?>,
    private val msg: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // items is the list given at construction, so index must be within its bounds.
        val p = items[index]
        QianlingCard(Modifier.fillMaxWidth()) {
            // The card gets the live itemsState, not the fixed items list, along with the
            // shared name, content, editing and msg states.
            with(PluginCardContent(p, ctx, itemsState, name, content, editing, msg)) { Content() }
        }
    }
}
