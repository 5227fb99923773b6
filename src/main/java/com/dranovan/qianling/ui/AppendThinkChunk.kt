package com.dranovan.qianling.ui

/** Appends one streamed thinking chunk to the thinking buffer. */
internal fun appendThinkChunk(think: StringBuilder, s: String) {
    // Thinking text is only buffered, never published to the message list.
    think.append(s)
}
