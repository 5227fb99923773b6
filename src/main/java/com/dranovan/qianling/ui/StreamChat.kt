package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

import com.dranovan.qianling.workbench.BrainRunner

import org.json.JSONObject

/** Streams one chat round into the sinks, returning the brain's final reply. */
private suspend fun streamChat(
    runner: BrainRunner,
    req: JSONObject?,
    sb: StringBuilder,
    msgs: MutableState<List<WbMsg>>,
    think: StringBuilder,
): Result<JSONObject> = runCatching {
    // A null req throws at req!!, which runCatching returns as a failed Result instead of
    // propagating.
    runner.requestReplyStream(req!!, { s -> appendThinkChunk(think, s) }) { s -> appendStreamChunk(sb, msgs, s) }
}
