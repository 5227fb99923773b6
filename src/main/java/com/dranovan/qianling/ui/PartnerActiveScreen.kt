/*
 * Shows an editor for one FishItem's reply settings: reply length, thinking depth and farm tools.
 * Each setting lives in its own Compose state holder, seeded from the fish. The chips and switches
 * write to those holders directly. Nothing leaves the screen until the header's save action runs
 * saveReplySettings on the IO dispatcher with the holders themselves. The outcome then shows as a
 * message card and, on success, triggers onSaved.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.Accent
import com.dranovan.qianling.ui.theme.CardBg
import com.dranovan.qianling.ui.theme.Ink
import com.dranovan.qianling.ui.theme.Ink3
import com.dranovan.qianling.ui.theme.OnAccent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun PartnerActiveScreen(
    token: String,
    fish: FishItem,
    onBack: () -> Unit,
    onSaved: () -> Unit,
) {
    // Coroutines launched here belong to this composition, so a save still running is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on fish, so switching to another fish throws away unsaved edits and reseeds from it. A
    // blank replyLen becomes "normal", which matches a lenOptions key, so one chip starts
    // selected; any other unknown value leaves no chip selected.
    val lenState = remember(fish) {
        mutableStateOf(fish.replyLen.ifBlank { "normal" })
    }
    val thinkState = remember(fish) { mutableStateOf(fish.replyThink) }
    val pluginsState = remember(fish) { mutableStateOf(fish.replyPlugins) }
    // The holders are kept as values as well as delegated vars, because saveReplySettings is
    // handed the holder objects rather than snapshots of their values.
    var lenVal by lenState
    var thinkVal by thinkState
    var pluginsVal by pluginsState
    // Unlike the settings, saving and msg are not keyed on fish, so they survive a change of fish.
    var saving by remember { mutableStateOf(false) }
    var msg by remember { mutableStateOf("") }
    // Each pair is the stored value first and the shown label second; only the first element is
    // ever written into lenVal.
    val lenOptions = listOf("short" to "简短", "normal" to "正常", "long" to "详细")

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = screenPadding().dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            ScreenHeader(
                title = "扭蛋鱼",
                subtitle = fish.name,
                onBack = onBack,
                action = {
                    TextButton(onClick = {
                        if (saving) return@TextButton
                        saving = true
                        msg = ""
                        scope.launch {
                            // Any exception thrown by the save, including one raised on the IO
                            // thread, is caught here and routed to onFailure instead of crashing
                            // the scope.
                            runCatching {
                                // The blocking work runs off the main thread; the branches below
                                // resume in the scope's context to update state.
                                withContext(Dispatchers.IO) {
                                    saveReplySettings(token, fish, lenState, thinkState, pluginsState)
                                }
                            }.onSuccess {
                                msg = "存好了"
                                // Called only after the success message is set, so the message is
                                // in place before the caller reacts.
                                onSaved()
                            }.onFailure { e ->
                                msg = "没存上：${e.message ?: "服务器没回"}"
                            }
                            // Reached after either branch, so the button is re-enabled whether the
                            // save succeeded or failed.
                            saving = false
                        }
                    }) {
                        Text(if (saving) "保存中…" else "保存", color = Accent)
                    }
                },
            )
        }
        // The card appears only while msg is non-empty; each new save clears it first, so a stale
        // result never shows during a retry.
        if (msg.isNotEmpty()) {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = CardBg)) {
                    Text(msg, modifier = Modifier.padding(12.dp), color = Ink)
                }
            }
        }

        item {
            Card(colors = CardDefaults.cardColors(containerColor = CardBg)) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(14.dp),
                ) {
                    Text("这条线怎么回", color = Ink, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "影响这个 tab 的回复长短、思考深度、农场工具。全新扭蛋鱼最省心，压仓库里读太久容易断气。",
                        color = Ink3,
                        style = MaterialTheme.typography.labelSmall,
                        lineHeight = 17.sp,
                    )
                    Text("回复长度", color = Ink3, style = MaterialTheme.typography.labelMedium)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Selection is a plain equality test: tapping the third chip sets lenVal
                        // to "long", so only that chip reports selected on the next recomposition.
                        lenOptions.forEach { (value, label) ->
                            FilterChip(
                                selected = lenVal == value,
                                onClick = { lenVal = value },
                                label = { Text(label, style = MaterialTheme.typography.labelSmall) },
                            )
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("思考深度", color = Ink, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                "开了更慢，多花 token",
                                color = Ink3,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        // Toggling only changes local state; the server copy stays unchanged until
                        // save is pressed.
                        Switch(
                            checked = thinkVal,
                            onCheckedChange = { thinkVal = it },
                            colors = SwitchDefaults.colors(checkedThumbColor = OnAccent, checkedTrackColor = Accent),
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("农场工具", color = Ink, style = MaterialTheme.typography.bodyMedium)
                            Text(
                                "能看种了哪些苗、收成和荒地",
                                color = Ink3,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                        Switch(
                            checked = pluginsVal,
                            onCheckedChange = { pluginsVal = it },
                            colors = SwitchDefaults.colors(checkedThumbColor = OnAccent, checkedTrackColor = Accent),
                        )
                    }
                }
            }
        }

        // Leaves trailing space after the last card so it does not sit flush against the list's
        // end.
        item {
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 页首：返回 + 标题（下面一行小字）+ 右侧动作。 */
@Composable
private fun ScreenHeader(title: String, subtitle: String, onBack: () -> Unit, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("← 返回", color = Ink3) }
        // The weight makes the title column take all width left over, which pushes the action to
        // the far right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = Ink, style = MaterialTheme.typography.titleMedium)
            // An empty subtitle, such as a fish with an empty name, drops the second line so only
            // the title shows.
            if (subtitle.isNotEmpty()) Text(subtitle, color = Ink3, style = MaterialTheme.typography.labelSmall)
        }
        action()
    }
}
