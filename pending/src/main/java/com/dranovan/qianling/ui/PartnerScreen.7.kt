package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.PartnerMemory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 日记本：拉取记忆，按日期分组成"一天一页"，最新的一天在前，页内按时间倒序。
private fun loadDiaryBook(scope: CoroutineScope, loading: MutableState<Boolean>, token: String, fish: FishItem, days: MutableState<List<Pair<String, List<PartnerMemory>>>>, page: MutableState<Int>, err: MutableState<String>) {
    scope.launch {
        loading.value = true
        try {
            // 循环拉取，直到拿满总数、遇到空页或已拉 20 页
            val acc = mutableListOf<PartnerMemory>()
            var pn = 1; var pc = 1
            // pc starts at 1 so the first page is always fetched; after that it holds the total
            // the server reports. The 20-page cap stops the loop even if that total is never
            // reached.
            while (acc.size < pc && pn <= 20) {
                val pr = withContext(Dispatchers.IO) { loadDiaryPage(token, fish, pn) }
                pc = pr.first
                // An empty page ends the loop even when the total says more remain, so an
                // overstated total cannot cause endless requests.
                if (pr.second.isEmpty()) break
                acc += pr.second
                pn++
            }
            // Keys are zero-padded yyyy-MM-dd strings, so a descending text sort is also
            // newest-date-first.
            days.value = acc.groupBy { diaryDayKey(it.createdAt) }
                .toList().sortedByDescending { it.first }
                .map { (day, list) -> day to list.sortedByDescending { it.createdAt } }
            // A reload may return fewer days, so an out-of-range page index falls back to the
            // first page.
            if (page.value >= days.value.size) page.value = 0
            err.value = ""
        } catch (e: Exception) { err.value = e.message ?: "日记本打不开" }
        loading.value = false
    }
}

// 点开日记里的一条记忆：先标记忙碌，再在协程里打开这条记忆的详情。
private fun diaryRowClick(scope: CoroutineScope, busy: MutableState<Boolean>, token: String, fish: FishItem, it: PartnerMemory, skipNextType: () -> Unit, letterText: MutableState<String?>, letterFading: MutableState<Boolean>, letterGoose: MutableState<Boolean>, letterGooseBreathe: MutableState<Boolean>, letterTyping: MutableState<Boolean>) {
    // Busy is set before launching, so a second tap sees it at once.
    busy.value = true
    scope.launch { skipNextType(); openLetter(token, fish, it, letterText, letterFading, letterGoose, letterGooseBreathe, letterTyping, busy) }
}

private fun fmtMemoryTime(ms: Long): String =
    if (ms <= 0) "" else runCatching { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ms)) }.getOrDefault("")

// 日记本的"一天"按日期切分，标题写上星期几；格式化失败时返回空串。
private fun diaryDayKey(ms: Long): String =
    runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ms)) }.getOrDefault("")
private fun diaryDayTitle(ms: Long): String = runCatching {
    val d = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    val day = d.format(Date(ms))
    val today = d.format(Date())
    val yesterday = d.format(Date(System.currentTimeMillis() - 86_400_000L))
    val dateText = SimpleDateFormat("M月d日", Locale.CHINA).format(Date(ms))
    val week = SimpleDateFormat("EEEE", Locale.CHINA).format(Date(ms))
    when (day) {
        today -> "今天 · $week"
        yesterday -> "昨天 · $week"
        else -> "$dateText · $week"
    }
}.getOrDefault("")
