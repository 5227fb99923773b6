package com.dranovan.qianling.data

/** 搭子状态：心情分布、记忆、每周心情。 */
data class PartnerState(
    val fish: FishItem? = null,
    val mood: Map<String, Int> = emptyMap(),
    val dominant: String = "",
    val moodLabel: String = "",
    val moodText: String = "",
    val memoryCount: Int = 0,
    val memories: List<PartnerMemory> = emptyList(),
    val week: List<PartnerMoodDay> = emptyList(),
)
