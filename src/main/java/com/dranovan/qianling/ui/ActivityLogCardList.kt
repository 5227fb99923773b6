/*
 * Shows a fish's activity log as a Compose list whose header scrolls away with the cards. The list
 * and the error text live in remembered state. Nothing is fetched until the user taps refresh. A
 * tap sends the token and fish to loadActivityLog, which runs fetchActivities off the main thread
 * and writes the result back into that state, which redraws the list.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.PartnerActivity
import com.dranovan.qianling.ui.components.QCard
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.QTag
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 卡片式动态日志：顶部标题区作为列表项，可跟随列表滚走。
 */
@Composable
internal fun ActivityLogCardList(
    token: String,
    fish: FishItem,
    onBack: () -> Unit,
) {
    // This scope is tied to the composition, so leaving the screen cancels any load still in
    // flight.
    val scope = rememberCoroutineScope()
    // This is remembered without a key, so it keeps its value across recompositions but is not
    // reset when a different fish is passed in.
    val items = remember { mutableStateOf<List<PartnerActivity>>(emptyList()) }
    // An empty string means there is no error; a successful load sets it back to empty.
    val err = remember { mutableStateOf("") }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is an ordinary list item, which is why it scrolls off with the cards instead
        // of staying pinned.
        item(key = "log_head") {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onBack) { Text("返回详情") }
                Spacer(modifier = Modifier.weight(1f))
                // Each tap starts its own load, and whichever load finishes last sets the list and
                // the error.
                TextButton(onClick = { loadActivityLog(scope, token, fish, items, err) }) { Text("刷新") }
            }
            // Only an empty name falls back, so a name of "" gives "看看TA在干什么", while a name of
            // only spaces is shown as it is.
            Text(
                text = "看看${fish.name.ifEmpty { "TA" }}在干什么",
                style = MaterialTheme.typography.headlineSmall,
            )
            QHint("像一份小日志，记着它每天在忙什么。")
        }
        // This hint slot is always in the list, even when err holds no message.
        item(key = "log_hint") {
            QHint(err.value, isError = true)
        }
        // A failed load leaves the list untouched, so this placeholder can stay on screen next to
        // the error hint.
        if (items.value.isEmpty()) {
            item(key = "empty") {
                Text("还没有日程记录，点「刷新」让鱼缸讲讲今天做了什么～")
            }
        } else {
            // Compose needs every key to be unique, so two activities with the same id in one list
            // would break this list.
            items(
                items = items.value,
                key = { it.id },
            ) { act ->
                QCard(Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = formatActivityTimeLabel(act.startAtMs),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.secondary
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // A blank status shows the default tag "忙碌中".
                        QTag(act.fishStatus.ifBlank { "忙碌中" })
                    }
                    Text(
                        act.activity,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    // The note line is left out entirely when the note is blank.
                    if (act.note.isNotBlank()) {
                        Text(
                            act.note,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 8.dp)
                        )
                    }
                }
            }
        }
    }
}

// 拉一次动态：成功换掉列表并清掉错误，失败只写错误。
private fun loadActivityLog(scope: CoroutineScope, token: String, fish: FishItem, items: MutableState<List<PartnerActivity>>, err: MutableState<String>) {
    // The fetch runs on Dispatchers.IO, and the state writes happen only after withContext
    // returns. On failure, a null exception message is replaced by "拉不到动态", and the old list is
    // kept.
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { fetchActivities(token, fish) } }
            .onSuccess { items.value = it; err.value = "" }
            .onFailure { err.value = it.message ?: "拉不到动态" }
    }
}

// 动态的开始时间，如 "01-31 08:00"；格式化失败给空串。
private fun formatActivityTimeLabel(ms: Long): String =
    runCatching { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ms)) }.getOrDefault("")
