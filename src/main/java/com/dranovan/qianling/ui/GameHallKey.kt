package com.dranovan.qianling.ui

/** 用 [key] 取第 [index] 项的 key。 */
private fun gameHallKey(key: (HallGame) -> Any, items: List<HallGame>, index: Int): Any = key(items[index])
