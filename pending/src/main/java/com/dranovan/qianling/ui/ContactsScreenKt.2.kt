package com.dranovan.qianling.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.ChatMsg
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.components.AppPage
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.ChatComposer
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.TextMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object ContactsScreenKt {
    /** 单聊/群聊对话页：轮询拉新消息，三点菜单。 */
    @Composable
    fun ContactChatScreen(token: String, title: String, subtitle: String, avatar: String, peerId: String?, groupId: String?, onBack: () -> Unit) {
        val msgs = remember { mutableStateOf<List<ChatMsg>>(emptyList()) }
        val input = remember { mutableStateOf("") }
        val err = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        val panelOpen = remember { mutableStateOf(false) }
        val ctx = LocalContext.current
        // Starts from the cached id, so bubbles can tell own messages from others before me()
        // returns.
        val myUid = remember { mutableStateOf(Prefs.myId(ctx)) }
        BackHandler(onBack = onBack)
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()
        val menuOpen = remember { mutableStateOf(false) }
        val searchOpen = remember { mutableStateOf(false) }
        val searchQ = remember { mutableStateOf("") }
        val confirmClear = remember { mutableStateOf(false) }
        val prefs = remember { ctx.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE) }
        // peerId wins when both ids are set. The key prefixes the mute and pin entries, so peer
        // "42" stores its flag under "dm_42_mute".
        val pk = if (peerId != null) "dm_$peerId" else "group_${groupId ?: ""}"
        // Read once per composition lifetime. A change to pk while on screen does not reload these
        // flags.
        val muted = remember { mutableStateOf(prefs.getBoolean("${pk}_mute", false)) }
        val pinned = remember { mutableStateOf(prefs.getBoolean("${pk}_pin", false)) }
        if (confirmClear.value) {
            // Confirming only empties the in-memory list. The polling loop keeps calling
            // contactChatLoad afterwards.
            AlertDialog(
                onDismissRequest = { confirmClear.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmClear.value = false
                        msgs.value = emptyList()
                    }) { Text("清空") }
                },
                dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("取消") } },
                title = { Text("清空聊天记录") },
                text = { Text("删除后不可恢复。", color = MaterialTheme.colorScheme.error) }
            )
        }
        LaunchedEffect(token) {
            try {
                // Any failure is swallowed, and myUid keeps the id cached in Prefs. A success
                // refreshes both the state and the cache.
                val id = withContext(Dispatchers.IO) { Api(token).me().myId }
                myUid.value = id
                Prefs.saveMyId(ctx, id)
            } catch (_: Throwable) {
            }
        }
        // 轮询拉消息（约 3s 一次）
        LaunchedEffect(token, peerId, groupId) {
            // Runs until the effect is cancelled, and restarts when token, peerId or groupId
            // changes. The delay starts after each load finishes, so loads are about load time
            // plus 3 s apart.
            while (true) {
                contactChatLoad(msgs, ctx, pk, peerId, token, groupId, err)
                delay(3000)
            }
        }
        AppPage(scrollable = false, fullHeight = true, imePadding = true) {
            Column(Modifier.fillMaxSize().padding(horizontal = screenPadding())) {
                Row(Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) { Text("返回") }
                    Spacer(Modifier.width(4.dp))
                    AvatarImage(avatar, 34.dp)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                        Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, color = TextMuted, style = MaterialTheme.typography.labelSmall)
                    }
                    Box(Modifier) {
                        TextButton(onClick = { menuOpen.value = true }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) { Text("更多") }
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                            DropdownMenuItem(text = { Text("修改聊天背景") }, onClick = { menuOpen.value = false
                            })
                            // Flips the flag and writes it under the conversation key right away.
                            // apply() writes asynchronously.
                            DropdownMenuItem(text = { Text(if (muted.value) "取消免打扰" else "消息免打扰") }, onClick = {
                                menuOpen.value = false
                                muted.value = !muted.value
                                prefs.edit().putBoolean("${pk}_mute", muted.value).apply()
                            })
                            // Same persistence as mute, under the "_pin" suffix.
                            DropdownMenuItem(text = { Text(if (pinned.value) "取消置顶" else "聊天置顶") }, onClick = {
                                menuOpen.value = false
                                pinned.value = !pinned.value
                                prefs.edit().putBoolean("${pk}_pin", pinned.value).apply()
                            })
                            DropdownMenuItem(text = { Text("查找聊天内容") }, onClick = { menuOpen.value = false; searchOpen.value = true })
                            DropdownMenuItem(text = { Text("查看聊天文件") }, onClick = { menuOpen.value = false })
                            DropdownMenuItem(text = { Text("清空聊天记录") }, onClick = { menuOpen.value = false; confirmClear.value = true })
                        }
                    }
                }
                if (searchOpen.value) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        QField(searchQ.value, { searchQ.value = it }, "搜聊天记录", Modifier.weight(1f))
                        // Clearing the query on close brings the full list back.
                        TextButton(onClick = { searchOpen.value = false; searchQ.value = "" }) { Text("关闭") }
                    }
                }
                if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                // The empty state replaces the list, so the list's tap-to-close-panel handler is
                // absent until the first message arrives.
                if (msgs.value.isEmpty()) {
                    Column(Modifier.weight(1f).fillMaxWidth(), Arrangement.Center, Alignment.CenterHorizontally) {
                        AvatarImage(avatar, 72.dp)
                        Spacer(Modifier.height(12.dp))
                        Text(title, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(subtitle, color = TextMuted, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(10.dp))
                        QHint(if (groupId != null) "群里还没人说话，发第一条吧" else "还没有消息，先打个招呼吧")
                    }
                }
                else LazyColumn(
                    Modifier.weight(1f).clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { panelOpen.value = false },
                    state = listState,
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.Bottom)
                ) {
                    // A blank query shows every message. Otherwise the match is a case-insensitive
                    // substring of the text. msgs itself is never filtered.
                    val shown = if (searchQ.value.isBlank()) msgs.value else msgs.value.filter { it.text.contains(searchQ.value, ignoreCase = true) }
                    items(shown) { m -> ChatBubble(m, myUid.value, groupId) }
                }
                // Keyed on the total message count, so a poll that returns the same number of
                // messages does not scroll. Search filtering does not change this count.
                LaunchedEffect(msgs.value.size) { if (msgs.value.isNotEmpty()) listState.animateScrollToItem(msgs.value.size) }
                // 输入区：文字输入与扩展面板
                ChatComposer(
                    token,
                    input.value,
                    { input.value = it },
                    busy.value,
                    panelOpen.value,
                    { panelOpen.value = it },
                    onSendText = { txt ->
                        if (!busy.value) {
                            // Set before the request so a second send is ignored while one is in
                            // flight. The finally block clears it even on failure.
                            busy.value = true
                            // Clears the previous error before the attempt. Otherwise the error
                            // line stays until a load or send replaces it.
                            err.value = ""
                            try {
                                withContext(Dispatchers.IO) {
                                    if (peerId != null) Api(token).dmSend(peerId, txt) else Api(token).groupSend(groupId ?: "", txt)
                                }
                                // Cleared only after the send succeeds, so failed text stays in
                                // the field for a retry.
                                input.value = ""
                                // Reloads at once, so the sent message shows up without waiting
                                // for the next poll.
                                contactChatLoad(msgs, ctx, pk, peerId, token, groupId, err)
                            } catch (e: Throwable) {
                                // Falls back to a fixed text when the exception carries no
                                // message.
                                err.value = e.message ?: "网络错误，请稍后重试"
                            } finally {
                                busy.value = false
                            }
                        }
                    },
                    onError = { err.value = it }
                )
            }
        }
    }
}
