/*
 * Holds the version label and the change texts shown in the change log.
 */
package com.dranovan.qianling.data

/** "更新日志"展示条目。 */
object ChangeLog {
    const val LATEST_VERSION = "0.0.5"
    val latest = listOf(
        "服务器页收成两块：模型服务器、云端服务器",
        "模型服务器只给你养的鱼用，填自己的模型地址、密钥、模型名",
        "云端服务器决定本地鱼怎么说话，填自己的云端地址",
    )
}
