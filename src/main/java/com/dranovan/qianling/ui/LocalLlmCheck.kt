package com.dranovan.qianling.ui

import android.content.Context
import com.dranovan.qianling.data.LocalLlm

/**
 * Sends a short probe prompt to the local model and returns its reply.
 */
class LocalLlmCheck(private val ctx: Context) {
    /**
     * Low temperature keeps the probe reply close to the fixed answer requested.
     */
    suspend fun check(): String =
        LocalLlm.chat(
            ctx, "只回复两个字：在的",
            listOf("user" to "在吗"),
            temperature = 0.1
        )
}
