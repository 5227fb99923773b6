/*
 * Sends one fish's current reply settings to the API, reading each state's value once, and returns
 * the FishItem the API gives back.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem

suspend fun saveReplySettings(
    token: String,
    fish: FishItem,
    len: MutableState<String>,
    think: MutableState<Boolean>,
    plugins: MutableState<Boolean>
): FishItem = Api.saveReplySettings(
    token = token,
    fishId = fish.id,
    replyLen = len.value,
    replyThink = think.value,
    replyPlugins = plugins.value
)
