package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

// ── 天气卡：向后端取后端给的天气快照 ──
internal suspend fun fetchWeather(
    token: String, wid: Int
): Triple<String, Int, String> = Api.weather(token, wid)
