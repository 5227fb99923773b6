/*
 * Renders the button that creates a fish from the form's name, intro, persona and mode states,
 * calling Api.createFish on the IO dispatcher inside the caller's scope. The busy state disables
 * the button while the request runs. On success it writes a message, closes the form, resets the
 * fields and reloads the list. On failure it only writes the message.
 */
package com.dranovan.qianling.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun MyFishCreateButton(
    scope: CoroutineScope,
    token: String,
    onChanged: () -> Unit,
    busy: MutableState<Boolean>,
    newName: MutableState<String>,
    newIntro: MutableState<String>,
    newPersona: MutableState<String>,
    newMode: MutableState<String>,
    msg: MutableState<String>,
    creating: MutableState<Boolean>,
    fishes: MutableState<List<FishItem>>,
    err: MutableState<String>,
) {
    // Disabled while a create is in flight, so repeated taps cannot send a second request.
    val enabled = !busy.value
    // Keyed only on scope, token and onChanged, but the fields are read through .value at click
    // time, so the request carries whatever the form holds then.
    val onClick = remember<() -> Unit>(scope, token, onChanged) {
        {
            busy.value = true
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        Api.createFish(
                            token,
                            newName.value,
                            newIntro.value,
                            newPersona.value,
                            newMode.value,
                        )
                    }
                }.onSuccess { fish ->
                    msg.value = "养好了：${fish.name}" +
                        (if (fish.uid > 0) "（UID ${fish.uid}，别人可以拿它加好友）" else "") +
                        "，去私聊跟它打个招呼吧"
                    creating.value = false
                    newName.value = ""
                    newIntro.value = ""
                    newPersona.value = ""
                    // Mode goes back to chat rather than empty, unlike the three text fields.
                    newMode.value = "chat"
                    // load launches its own coroutine and is not awaited, so onChanged runs before
                    // the new list arrives.
                    load(scope, token, fishes, err)
                    onChanged()
                }.onFailure {
                    msg.value = "没养上：${it.message ?: "说不清怎么了"}"
                }
                // Runs after either branch, so the button re-enables on success and failure alike.
                busy.value = false
            }
        }
    }
    TextButton(
        onClick = onClick,
        enabled = enabled,
        content = { Text("养它") },
    )
}

// 重拉我的鱼：成功换掉列表并清掉错误，失败只写错误。
private fun load(scope: CoroutineScope, token: String, fishes: MutableState<List<FishItem>>, err: MutableState<String>) {
    // Returns at once; the fetch and the state writes happen later in the launched coroutine.
    scope.launch {
        runCatching { fetchMyFishes(token) }
            .onSuccess { fishes.value = it; err.value = "" }
            .onFailure { err.value = it.message ?: "拉不到我的鱼" }
    }
}
