package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.PartnerState
import com.dranovan.qianling.ui.components.screenPadding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PartnerScreen(
    token: String,
): Unit {
    var fishes by remember { mutableStateOf(emptyList<FishItem>()) }
    var detail by remember { mutableStateOf<FishItem?>(null) }
    var createOpen by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    var hooksOpen by remember { mutableStateOf(false) }
    var memoryOpen by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Reloads the partner list; keeps the current selection if it is still present
    fun load() {
        scope.launch {
            // The fetch runs on the IO dispatcher. On failure, fishes and detail keep their
            // previous values and only err changes.
            runCatching { withContext(Dispatchers.IO) { loadPartnerFishes(token) } }
                .onSuccess { list ->
                    fishes = list
                    // With no selection, detail?.id is null, so any list whose ids are non-null
                    // picks its first item. An empty list clears the selection.
                    if (list.none { it.id == detail?.id }) {
                        detail = list.firstOrNull()
                    }
                    err = ""
                }
                .onFailure { e -> err = e.message ?: "拉不到伙伴" }
        }
    }
}

@Composable
private fun PartnerDetail(
    token: String,
    fish: FishItem,
    compact: Boolean,
    onBack: () -> Unit,
    onOpenChat: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // This stays null until the first load succeeds, so the cards below must accept null.
    var state by remember { mutableStateOf<PartnerState?>(null) }
    var err by remember { mutableStateOf("") }
    var showDiary by remember { mutableStateOf(false) }
    var showLog by remember { mutableStateOf(false) }

    fun load() {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadPartnerState(token, fish) } }
                .onSuccess {
                    state = it
                    // A successful reload clears any earlier error, which hides the error card.
                    err = ""
                }
                .onFailure { e -> err = e.message.orEmpty() }
        }
    }

    // 进详情自动刷一次
    LaunchedEffect(fish.id) {
        load()
    }
    // Sub-screens replace the whole detail view through an early return. The log is checked first,
    // so it wins if both flags are set.
    if (showLog) {
        ActivityLogScreen(token, fish, { showLog = false })
        return
    }
    if (showDiary) {
        // A diary change refreshes both the parent, through onChanged, and this partner's state.
        DiaryBookScreen(token, fish, { showDiary = false }, {
            onChanged()
            load()
        })
        return
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = screenPadding().dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { PartnerHeader(fish, compact, onBack) { load() } }
        if (err.isNotEmpty()) {
            item {
                RequestErrorCard(err)
            }
        }
        item { ActivityLogEntry(fish) { showLog = true } }
        item { DiaryEntry(state) { showDiary = true } }
        item { PartnerStateCard(state) }
        item { PartnerFooter() }
    }
}
