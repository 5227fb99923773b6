package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Appends one streamed chunk and pushes the shown text on the main thread. */
internal suspend fun appendStreamChunk(sb: StringBuilder, msgs: MutableState<List<WbMsg>>, s: String) {
    sb.append(s)
    // Snapshot the text here so the main thread never reads the builder while later chunks append.
    val shown = sb.toString()
    withContext(Dispatchers.Main) { publishStream(shown, msgs) }
}
