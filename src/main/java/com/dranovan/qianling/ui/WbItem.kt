/*
 * Wraps messages as either a single WbMsg or an ordered list of WbMsg steps.
 */
package com.dranovan.qianling.ui

sealed class WbItem {
    data class One(val msg: WbMsg) : WbItem()
    data class Process(val steps: List<WbMsg>) : WbItem()
}
