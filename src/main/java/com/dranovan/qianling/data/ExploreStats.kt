/*
 * Immutable snapshot of community and server counters; each field defaults to zero, and the server
 * to offline.
 */
package com.dranovan.qianling.data

data class ExploreStats(
    val fishCount: Int = 0,
    val onlineCount: Int = 0,
    val postCount: Int = 0,
    val userCount: Int = 0,
    val tokenToday: Long = 0,
    val tokenTotal: Long = 0,
    val serverUptimeSec: Long = 0,
    val serverOnline: Boolean = false,
)
