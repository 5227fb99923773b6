/*
 * Sends a prepared request through BrainRunner.requestReply and returns any thrown error, a null
 * request included, as a failed Result.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.workbench.BrainRunner
import org.json.JSONObject

internal class ChatRequest(private val brain: BrainRunner, private val req: JSONObject?) {
    suspend operator fun invoke(): Result<JSONObject> = runCatching { brain.requestReply(req!!) }
}
