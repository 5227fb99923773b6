/*
 * Click handler that reads a plugin file's text from the brain's plugins directory and publishes
 * it, paired with the file name, into shared viewing state so the UI can show it.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.workbench.BrainRunner
import java.io.File

class PluginFileReader(
    private val name: String,
    private val scope: RowScope,
    private val brain: BrainRunner,
    private val viewing: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        // Shows a fallback text when the plugin file cannot be read
        viewing.value = name to runCatching { File(brain.plugins, name).readText() }.getOrElse { "读不出来" }
    }
}
