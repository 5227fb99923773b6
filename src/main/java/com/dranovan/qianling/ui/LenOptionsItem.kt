/*
 * Shows the reply-length choices and two switches inside a full-width card that sits in a lazy
 * list. The outer item only wraps the card. The card content writes each choice straight into the
 * caller's MutableState holders, so a tap updates the shared len, think and plugins values and
 * redraws everything that reads them. Nothing here saves those values.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dranovan.qianling.ui.theme.QianlingCard
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment

@Composable
fun LazyItemScope.LenOptionsItem(
    lenOptions: List<Pair<String, String>>,
    len: MutableState<String>,
    think: MutableState<Boolean>,
    plugins: MutableState<Boolean>
) {
    QianlingCard(Modifier.fillMaxWidth()) {
        LenOptionsCardContent(lenOptions = lenOptions, len = len, think = think, plugins = plugins)
    }
}

// 卡片内容：回复长度三选一（带勾的是当前的）+ 思考、插件两个开关。
@Composable
private fun ColumnScope.LenOptionsCardContent(
    lenOptions: List<Pair<String, String>>,
    len: MutableState<String>,
    think: MutableState<Boolean>,
    plugins: MutableState<Boolean>,
) {
    Text("回复长度")
    Row {
        // Each button sets len to its own key, and its label compares against that same key, so
        // only the last option tapped shows a check.
        lenOptions.forEach { (key, label) -> TextButton(onClick = { len.value = key }) { LenOptionLabel(key, label, len) } }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) makes the text take the spare width, which pushes the switch to the right
        // edge.
        Text("思考深度", Modifier.weight(1f))
        Switch(checked = think.value, onCheckedChange = { think.value = it })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("插件", Modifier.weight(1f))
        Switch(checked = plugins.value, onCheckedChange = { plugins.value = it })
    }
}
