/*
 * Draws the admin console header inside a lazy list item: a back button, a role label, a title, a
 * row of four tab buttons, and an optional hint. The caller owns both states. Tab buttons only
 * write an index from 0 to 3 into tab, and reading tab.value here makes the check marks follow
 * each change. A non-empty msg shows as a hint below the tabs.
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.theme.accent

@Composable
internal fun LazyItemScope.AdminHeader(
    tab: MutableState<Int>,
    msg: MutableState<String>,
    onBack: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("返回") }
        // The weighted spacer takes the leftover width, which pushes the role label to the row's
        // right edge.
        Spacer(Modifier.weight(1f))
        Text("管理员", color = accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
    Text("管理台", style = MaterialTheme.typography.headlineSmall)
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each button writes its own fixed index, and only the button whose index equals tab.value
        // adds a check mark. After tapping the third button, tab is 2 and only that label is
        // marked.
        TextButton(onClick = { tab.value = 0 }) {
            Text("认证" + (if (tab.value == 0) " ✓" else ""))
        }
        TextButton(onClick = { tab.value = 1 }) {
            Text("邀请码" + (if (tab.value == 1) " ✓" else ""))
        }
        TextButton(onClick = { tab.value = 2 }) {
            Text("Prompt" + (if (tab.value == 2) " ✓" else ""))
        }
        TextButton(onClick = { tab.value = 3 }) {
            Text("用户" + (if (tab.value == 3) " ✓" else ""))
        }
    }
    // An empty message hides the hint row, so clearing msg removes it.
    if (msg.value.isNotEmpty()) {
        QHint(msg.value, Modifier, true)
    }
}
