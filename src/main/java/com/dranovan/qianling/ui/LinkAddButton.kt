/*
 * Accepts the trimmed link text into the shared list, then clears the input and closes the dialog.
 */
package com.dranovan.qianling.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun LinkAddButton(
    linkInput: MutableState<String>,
    msg: MutableState<String>,
    links: MutableState<List<String>>,
    linkDialog: MutableState<Boolean>,
) {
    TextButton(onClick = remember {
        {
            val l = linkInput.value.trim()
            if (l.startsWith("http://") || l.startsWith("https://")) {
                links.value = links.value + l
                linkInput.value = ""; linkDialog.value = false
            } else msg.value = "链接要以 http:// 或 https:// 开头"
        }
    }) { Text("添加") }
}
