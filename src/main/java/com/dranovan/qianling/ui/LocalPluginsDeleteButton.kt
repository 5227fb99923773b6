/*
 * On click it deletes the file, clears deleting, reloads files from brain.pluginFiles() and sets a
 * note that contains the name.
 */
package com.dranovan.qianling.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dranovan.qianling.workbench.BrainRunner
import java.io.File

// Confirm button of the delete dialog: removes the plugin file and refreshes the list.
internal class LocalPluginsDeleteButton(
    @JvmField val brain: BrainRunner,
    @JvmField val name: String,
    @JvmField val deleting: MutableState<String?>,
    @JvmField val files: MutableState<List<String>>,
    @JvmField val note: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered on brain and name, so recomposition reuses it until
        // either of them changes.
        TextButton(
            onClick = remember(brain, name) {
                {
                    // runCatching swallows errors and a false return from delete is ignored, so
                    // the dialog still closes; the reloaded list then shows whether the file is
                    // gone.
                    runCatching { File(brain.plugins, name).delete() }
                    deleting.value = null
                    files.value = brain.pluginFiles()
                    note.value = "\u5220\u4e86 $name\uff0c\u4e0b\u6b21\u6267\u884c\u751f\u6548"
                }
            },
        ) {
            Text("\u5220\u9664")
        }
    }
}
