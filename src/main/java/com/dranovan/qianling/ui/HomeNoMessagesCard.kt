package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dranovan.qianling.ui.theme.QianlingCard

internal object HomeNoMessagesCard {

    /**
     * Full-width card item whose body is HomeNoMessagesHint.content rather
     * than inline content.
     */
    @JvmField
    val content: @Composable (LazyItemScope.() -> Unit) = {
        QianlingCard(Modifier.fillMaxWidth(), HomeNoMessagesHint.content)
    }
}
