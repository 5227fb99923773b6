/*
 * Starts the BrainRunner and returns its JSON reply, and errors propagate to the caller.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.workbench.BrainRunner
import org.json.JSONObject

internal class StartBrain(private val brain: BrainRunner) {
    suspend operator fun invoke(): JSONObject = brain.start()
}
