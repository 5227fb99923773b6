package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.ChatGroup
import com.dranovan.qianling.ui.theme.QianlingCard

class ContactsGroupItem20(
    private val items: List<Any?>,
    private val openGroupDelegate: MutableState<Triple<Boolean, String, String?>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws ClassCastException unless the item at i is a ChatGroup.
        val g = items[i] as ChatGroup
        val modifier = Modifier.fillMaxWidth()
        // Keyed only on g, so recompositions for the same group reuse one click lambda.
        val onClickGroup = remember(g) {
            {
                openGroupChat(g, openGroupDelegate)
            }
        }
        QianlingCard(modifier.clickable(onClick = onClickGroup)) {
            GroupCardContent(g)
        }
    }
}
