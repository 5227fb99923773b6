package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

/** Pushes the current streaming text into the visible message list. */
internal fun publishStream(shown: String, msgs: MutableState<List<WbMsg>>) {
    // Assigning value is what notifies Compose observers; mutating the list in place would not.
    msgs.value = updateStream(msgs.value, shown)
}
