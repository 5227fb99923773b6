package com.dranovan.qianling.ui

// 模型供应商：显示名、接口地址与可选模型
internal data class ModelProvider(val label: String, val base: String, val models: List<String>)
