package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dranovan.qianling.ui.theme.QianlingCard

@Composable
fun LazyItemScope.LenOptionsItem(
    lenOptions: List<Pair<String, String>>,
    len: MutableState<String>,
    think: MutableState<Boolean>,
    plugins: MutableState<Boolean>
) {
    QianlingCard(Modifier.fillMaxWidth()) {
        // The states are passed through unchanged, so choices made in the card change the values
        // that saving later sends.
        LenOptionsCardContent(lenOptions = lenOptions, len = len, think = think, plugins = plugins)
    }
}
