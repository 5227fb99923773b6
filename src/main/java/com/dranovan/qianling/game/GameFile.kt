/*
 * Immutable description of one downloadable file in a game pack.
 */
package com.dranovan.qianling.game

data class GameFile(val name: String, val size: Long, val sha256: String, val url: String)
