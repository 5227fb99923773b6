package com.dranovan.qianling.data

/** 活动记录的一条：做了什么（activity）、何时开始，和当时的状态与备注。 */
data class PartnerActivity(
    val id: Long, val activity: String, val startAtMs: Long,
    val fishStatus: String = "", val note: String = "",
)
