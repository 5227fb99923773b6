/*
 * Builds a chat request from the conversation and the model settings in Prefs, then sends it
 * through BrainRunner.
 */
package com.dranovan.qianling.ui

import android.content.Context
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.workbench.BrainRunner
import org.json.JSONArray
import org.json.JSONObject

internal class ChatWithConvo(
    private val brain: BrainRunner,
    private val convo: JSONArray,
    private val ctx: Context
) {
    suspend operator fun invoke(): Result<JSONObject> = runCatching {
        // Prefs reads run inside runCatching, so their errors also become a failed Result, and the
        // reply is capped at 500 tokens.
        val req = JSONObject().put("fishId", "workbench").put("messages", convo)
            .put("apiUrl", Prefs.modelBase(ctx)).put("apiKey", Prefs.modelKey(ctx))
            .put("model", Prefs.modelName(ctx)).put("maxTokens", 500)
        brain.requestReply(req)
    }
}
