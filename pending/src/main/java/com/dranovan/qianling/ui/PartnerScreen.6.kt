package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.PartnerMemory
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMain
import com.dranovan.qianling.ui.theme.textMuted

/**
 * Diary view for one partner. Each entry in days is one page: a label and that day's memories.
 * page is a zero-based index into that list.
 */
@Composable
private fun DiaryBookScreen(
    token: String, item: FishItem, onBack: () -> Unit, onDone: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the loading text, not the empty-diary message, before
    // any load has run.
    val loading = remember { mutableStateOf(true) }
    val days = remember {
        mutableStateOf<List<Pair<String, List<PartnerMemory>>>>(emptyList())
    }
    val page = remember { mutableStateOf(0) }
    val err = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val datePick = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }

    // Keyed on item.id, so the load runs again only when a different partner is shown. It receives
    // page and err so the loader can set the page and report failures.
    LaunchedEffect(item.id) {
        loadDiaryDays(scope, loading, token, item, days, page, err)
    }

    val ink = Color(0xFF4E342E)
    val faded = Color(0xFF8D6E63)
    val paper = Color(0xFFFFFCF2)

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding()
            .navigationBarsPadding().imePadding().padding(horizontal = screenPadding().dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("‹ 返回") }
            Spacer(Modifier.weight(1f))
            // A blank name falls back to a generic label.
            Text(
                item.name.ifEmpty { "伙伴" },
                color = textMuted, fontSize = 12.sp,
            )
        }
        Row(
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                "日记本", color = accent, fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            // The counter is one-based for display: index 0 of 4 reads as page 1 / 4. It is hidden
            // when there are no days.
            if (days.value.isNotEmpty()) {
                Text(
                    "第 ${page.value + 1} / ${days.value.size} 页",
                    color = textMuted, fontSize = 10.5.sp,
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
        }
        Spacer(Modifier.height(4.dp))

        // Page navigation and date picker.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This button raises the index and "«" lowers it. With three days it is enabled on
            // pages 0 and 1 and disabled on page 2. All navigation is disabled while saving, so
            // the page cannot move during a delete.
            TextButton(
                onClick = { page.value += 1 },
                enabled = !saving.value && page.value < days.value.size - 1,
            ) { Text("»") }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                TextButton(
                    onClick = { datePick.value = true },
                    enabled = !saving.value && days.value.isNotEmpty(),
                ) {
                    // getOrNull covers a page index left past the end after the list shrinks.
                    // first() requires every day's list to be non-empty. "▦" shows only when there
                    // is no page to name.
                    Text(
                        days.value.getOrNull(page.value)
                            ?.let { diaryDayTitle(it.second.first().createdAt) } ?: "▦"
                    )
                }
            }
            TextButton(
                onClick = { page.value -= 1 },
                enabled = !saving.value && page.value > 0,
            ) { Text("«") }
        }

        if (notice.value.isNotEmpty()) {
            Text(
                notice.value, color = textMuted, fontSize = 10.5.sp,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        Spacer(Modifier.height(6.dp))

        // The ruled page.
        Box(
            modifier = Modifier
                .weight(1f).fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(paper)
                .border(1.dp, Color(0x338B6B3E), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(// ruled lines + margin line
                modifier = Modifier.matchParentSize()
            ) {
                // Ruled lines are 28dp apart, starting at 28dp, so there is no line along the top
                // edge. Lines stop before the bottom edge.
                val step = 28.dp.toPx()
                var y = step
                while (y < size.height) {
                    drawLine(
                        Color(0x14A0784A), Offset(0f, y), Offset(size.width, y), 1f
                    )
                    y += step
                }
                // The margin line is at 30dp. Page content starts at 42dp, so text always sits
                // right of the margin.
                drawLine(
                    Color(0x338B3A3A),
                    Offset(30.dp.toPx(), 0f),
                    Offset(30.dp.toPx(), size.height), 1f,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 42.dp, top = 14.dp, end = 16.dp, bottom = 12.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                if (err.value.isNotEmpty()) {
                    Text(
                        err.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                when {
                    // Loading is checked before days, so stale pages stay hidden during a reload.
                    // An error still shows above whichever branch applies.
                    loading.value -> Text(
                        "翻着呢…", color = faded, fontSize = 13.sp,
                    )
                    days.value.isNotEmpty() -> {
                        // If page is out of range, nothing is drawn here rather than throwing.
                        val day = days.value.getOrNull(page.value)
                        if (day != null) {
                            val ms = day.second
                            Text(
                                diaryDayTitle(ms.first().createdAt),
                                color = Color(0xFF5D4037), fontSize = 19.sp,
                                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "${ms.size} 篇", color = faded, fontSize = 10.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            for (m in ms) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Only the last five characters of the formatted time are
                                    // shown, in a fixed 42dp column so entry texts line up.
                                    Text(
                                        fmtMemoryTime(m.createdAt).takeLast(5),
                                        color = faded, fontSize = 10.5.sp,
                                        fontFamily = FontFamily.Serif,
                                        modifier = Modifier.width(42.dp),
                                    )
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            m.text, color = ink, fontSize = 14.sp,
                                            fontFamily = FontFamily.Serif, lineHeight = 22.sp,
                                        )
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            if (m.tags.isNotBlank()) {
                                                Text(
                                                    "〔${m.tags}〕", color = faded,
                                                    fontSize = 9.5.sp,
                                                )
                                                Spacer(Modifier.width(6.dp))
                                            }
                                            // Stars are always between 1 and 5. Importance 0 shows
                                            // one star and 8 shows five.
                                            Text(
                                                "★".repeat(m.importance.coerceIn(1, 5)),
                                                color = Color(0xFFB07D3F), fontSize = 8.5.sp,
                                            )
                                        }
                                    }
                                    // Deleting is blocked while a save is in progress. The delete
                                    // receives the loading, days, page, err and notice states so
                                    // it can refresh the pages and report the result.
                                    Text(
                                        "×",
                                        color = faded.copy(alpha = 0.7f),
                                        fontSize = 14.sp,
                                        modifier = Modifier
                                            .clickable(
                                                enabled = !saving.value,
                                                onClick = {
                                                    deleteDiaryMemory(
                                                        scope, saving, token, item, m,
                                                        onDone, loading, days, page,
                                                        err, notice,
                                                    )
                                                },
                                            )
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                    )
                                }
                                // The divider is drawn after every entry, including the last one.
                                Box(
                                    Modifier.fillMaxWidth().height(0.5.dp)
                                        .background(Color(0x33A0784A))
                                )
                            }
                        }
                    }
                    else -> {
                        Text(
                            "这本日记还是空的。", color = faded,
                            fontSize = 15.sp, fontFamily = FontFamily.Serif,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "跟它多说说话，记忆会自己长出来。",
                            color = faded.copy(alpha = 0.8f), fontSize = 12.sp,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    }

    // Jump-to-day picker.
    if (datePick.value) {
        // There is no confirm button. Tapping a day row both selects it and closes the dialog.
        AlertDialog(
            onDismissRequest = { datePick.value = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { datePick.value = false }) { Text("取消") }
            },
            title = { Text("翻到哪一天") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Tapping a row jumps straight to that index. The current page is tinted with
                    // the accent colour.
                    days.value.forEachIndexed { i, (_, ms) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    page.value = i
                                    datePick.value = false
                                }
                                .padding(horizontal = 4.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // This also relies on each day holding at least one memory.
                            Text(
                                diaryDayTitle(ms.first().createdAt),
                                color = if (i == page.value) accent else textMain,
                                fontSize = 13.sp, modifier = Modifier.weight(1f),
                            )
                            Text(
                                "${ms.size} 篇", color = textMuted, fontSize = 10.5.sp
                            )
                        }
                    }
                }
            },
        )
    }
}
