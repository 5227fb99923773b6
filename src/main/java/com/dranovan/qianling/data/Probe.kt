package com.dranovan.qianling.data

/** 连接探测结果 */
data class Probe(val target: String, val ok: Boolean, val detail: String)
