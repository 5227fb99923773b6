package com.dranovan.qianling.ui

/**
 * Looks up items[it]; an index outside items throws before contentType runs.
 */
private fun GameHallContentTypeLambda(
    contentType: (HallGame) -> Any?,
    items: List<HallGame>,
    it: Int,
): Any? = contentType(items[it])
