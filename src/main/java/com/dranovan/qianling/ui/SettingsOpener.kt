/*
 * Click handler that opens a settings screen by passing the entry key, its JSON info and the
 * shared setting values to openSettings, with callbacks that write results into Compose state.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dranovan.qianling.workbench.BrainRunner
import org.json.JSONObject

class SettingsOpener(
    private val key: String,
    private val info: JSONObject,
    private val settingValues: SnapshotStateMap<String, Any?>,
    private val brain: BrainRunner,
    private val settingUi: MutableState<List<JSONObject>>,
    private val settingKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A null key passed back through the callback is stored as an empty string, because
        // settingKey holds a non-null String.
        openSettings(settingValues, brain, { settingUi.value = it }, { settingKey.value = it.orEmpty() }, key, info)
    }
}
