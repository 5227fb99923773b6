package com.dranovan.qianling.data

/** 一天的心情分布（day 形如 2026-01-31）。 */
data class PartnerMoodDay(val day: String, val mood: Map<String, Int>)
