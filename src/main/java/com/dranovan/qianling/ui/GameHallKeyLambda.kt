package com.dranovan.qianling.ui

/** 用 [key] 取第 [it] 项的 key。 */
private fun GameHallKeyLambda(key: (HallGame) -> Any, items: List<HallGame>, it: Int): Any = key(items[it])
