package com.dranovan.qianling.ui

/**
 * Equality covers all four fields, so notes or size differences matter.
 */
internal data class HallGame(
    val id: String, val label: String, val notes: String, val size: Long,
)
