package com.dranovan.qianling.ui

// 模型供应商：显示名、接口地址与可选模型
data class ModelProvider(val label: String, val base: String, val models: List<String>)

// 服务器页可选的模型商；地址为空的是「自定义」，地址和密钥都自己填
internal val ModelProviders = listOf(
    ModelProvider("DeepSeek", "https://api.deepseek.com/v1", listOf("deepseek-v4-flash", "deepseek-v4-pro")),
    ModelProvider("自定义", "", emptyList()),
)
