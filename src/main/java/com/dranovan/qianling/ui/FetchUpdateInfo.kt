package com.dranovan.qianling.ui

import com.dranovan.qianling.data.AppUpdate
import com.dranovan.qianling.data.UpdateChecker

/** 拉取更新信息。 */
internal suspend fun fetchUpdateInfo(): AppUpdate =
    UpdateChecker.fetch()
