/*
 * Shows the current text of the shared message state as a music hint, drawn in the theme's error
 * color.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.MusicHintItem(message: MutableState<String>) = MusicHint(message.value, MaterialTheme.colorScheme.error)
