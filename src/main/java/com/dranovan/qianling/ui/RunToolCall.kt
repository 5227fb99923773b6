/*
 * Runs one named workbench tool and returns its text result. Any Throwable, a null name included,
 * becomes an error message string instead of propagating.
 */
package com.dranovan.qianling.ui

import android.content.Context
import com.dranovan.qianling.workbench.BrainRunner
import com.dranovan.qianling.workbench.WorkbenchTools
import org.json.JSONObject

/**
 * onOpenPage is passed unchanged to WorkbenchTools.run.
 */
internal class RunToolCall(
    private val ctx: Context,
    private val token: String,
    private val brain: BrainRunner,
    private val name: String?,
    private val args: JSONObject,
    private val onOpenPage: (String) -> Unit
) {
    suspend operator fun invoke(): String = try { WorkbenchTools.run(ctx, token, brain, name!!, args, onOpenPage) } catch (e: Throwable) { "工具出错了：${e.message ?: "?"}" }
}
