package com.dranovan.qianling.ui

/**
 * Equality covers all fields, so notes, size or version differences matter.
 */
internal data class HallGame(
    val id: String, val label: String, val notes: String, val size: Long, val version: String = "",
)
