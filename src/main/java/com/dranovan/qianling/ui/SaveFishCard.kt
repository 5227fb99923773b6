package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem

/**
 * 保存鱼卡 — 把名字、简介、人设、头像一起存回这条鱼。返回更新后的鱼。
 */
fun saveFishCard(
    token: String,
    fish: FishItem,
    name: MutableState<String>,
    intro: MutableState<String>,
    persona: MutableState<String>,
    avatar: MutableState<String>
): FishItem = Api.updateFishCard(
    token,
    fish.id,
    name.value,
    intro.value,
    persona.value,
    avatar.value
)
