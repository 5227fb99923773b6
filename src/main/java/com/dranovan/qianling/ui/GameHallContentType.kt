package com.dranovan.qianling.ui

/**
 * Looks up items[index]; an index outside items throws before contentType runs.
 */
private fun gameHallContentType(
    contentType: (HallGame) -> Any?,
    items: List<HallGame>,
    index: Int,
): Any? = contentType(items[index])
