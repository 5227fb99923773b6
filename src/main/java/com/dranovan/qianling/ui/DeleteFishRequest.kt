package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem

/**
 * 删鱼接口 — 按 id 删掉这条鱼，返回接口给的结果。
 */
fun deleteFishRequest(token: String, fish: FishItem) = Api.deleteFish(token, fish.id)
