/*
 * Copies one invite's code to the clipboard and sets a confirmation message, for use as a
 * no-argument callback.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.dranovan.qianling.data.Api

class CopyInviteAction(
    private val clipboard: ClipboardManager,
    private val inv: Api.InviteItem,
    private val msg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(inv.code))
        // Replaces whatever message the shared state held before, including an earlier error.
        msg.value = "复制好了"
    }
}
