/*
 * Creates a fish through Api.createFish from the three text inputs and reports the outcome through
 * shared MutableState: busy disables the button during the call and msg shows the result. The
 * request runs on Dispatchers.IO inside the caller's scope.
 */
package com.dranovan.qianling.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Button that creates a new fish through Api.createFish from the name, intro and persona inputs.
 */
class CreateFishButton(
    private val scope: CoroutineScope,
    private val token: String,
    private val onChanged: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val newName: MutableState<String>,
    private val newIntro: MutableState<String>,
    private val newPersona: MutableState<String>,
    private val creating: MutableState<Boolean>,
) {
    @Composable
    fun Show() {
        TextButton(
            onClick = {
                busy.value = true; msg.value = ""
                scope.launch {
                    // runCatching routes any exception from createFish into onFailure, so the
                    // coroutine does not crash and busy is still reset.
                    runCatching {
                        withContext(Dispatchers.IO) {
                            Api.createFish(token, newName.value, newIntro.value, newPersona.value, "chat")
                        }
                    }.onSuccess { fish ->
                        msg.value = "养好了：" + fish.name
                        creating.value = false
                        // Only a success clears the inputs and closes the create panel, so failed
                        // input stays editable; onChanged then notifies the caller.
                        newName.value = ""; newIntro.value = ""; newPersona.value = ""
                        onChanged()
                    }.onFailure { e ->
                        msg.value = "没养上：" + (e.message ?: "说不清怎么了")
                    }
                    busy.value = false
                }
            },
            enabled = !busy.value
        ) {}
    }
}
