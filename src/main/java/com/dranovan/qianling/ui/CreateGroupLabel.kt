/*
 * Draws the toggle label for group creation from showCreate, which this composable only reads:
 * collapsed shows a 16dp add icon before the create text, and expanded shows only the collapse
 * text.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.R
import com.dranovan.qianling.ui.theme.accent

@Composable
internal fun CreateGroupLabel(showCreate: MutableState<Boolean>) {
    // 未展开时在文字前显示添加图标
    if (!showCreate.value) {
        Image(
            painter = painterResource(R.drawable.ic_chat_add),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )
    }
    // Recomposition swaps the text whenever the caller changes showCreate.
    Text(text = if (showCreate.value) "收起" else "建群", color = accent)
}
