package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

// ── 向后端取公告 ──
internal suspend fun fetchAnnouncement(token: String): String = Api.announcement(token)
