/*
 * Builds the contacts tab and the chat page opened from it. ContactsScreen keeps every piece of
 * its state in a remembered MutableState holder and passes the holders themselves, not their
 * values, to its item builders. A load effect keyed on the token and a refresh counter fills the
 * friends, requests and groups lists. Changing the counter runs the load again. Setting openChat
 * or openGroup swaps the whole screen for ContactChatScreen. That screen polls messages in a loop,
 * keys its cache and its mute and pin flags by one conversation key, and hands sends to
 * sendChatMessage.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ChatGroup
import com.dranovan.qianling.data.ContactUser
import com.dranovan.qianling.data.FriendRequest
import com.dranovan.qianling.ui.components.AppPage
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.HmHint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import com.dranovan.qianling.data.ChatMsg
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.ChatComposer
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.theme.TextMuted
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.dranovan.qianling.data.ChatCache
import kotlinx.coroutines.launch

// Contacts screen: friends, friend requests, groups and a search over users and messages.
// An open direct or group chat replaces the list; a selected search user shows a card dialog.
@Composable
fun ContactsScreen(token: String, onChatState: (Boolean) -> Unit = {}) {
    // Selects the list shown while the search box is blank: 0 shows requests and friends, 1 shows
    // groups. Any other value shows neither.
    val modeS = remember { mutableStateOf(0) }; var mode by modeS
    val showAddS = remember { mutableStateOf(false) }
    val showCreateS = remember { mutableStateOf(false) }
    val showJoinS = remember { mutableStateOf(false) }
    val friendsS = remember { mutableStateOf(emptyList<ContactUser>()) }; var friends by friendsS
    val incomingS = remember { mutableStateOf(emptyList<FriendRequest>()) }; var incoming by incomingS
    val groupsS = remember { mutableStateOf(emptyList<ChatGroup>()) }; var groups by groupsS
    val errS = remember { mutableStateOf("") }; var err by errS
    val loadedS = remember { mutableStateOf(false) }; var loaded by loadedS
    // Works as a counter, not a count. Any change re-runs the load effect below, so incrementing
    // it is how the holders passed to other builders ask for a reload.
    val refreshS = remember { mutableStateOf(0) }; var refresh by refreshS
    val msgS = remember { mutableStateOf("") }; var msg by msgS
    val searchQS = remember { mutableStateOf("") }
    val searchBusyS = remember { mutableStateOf(false) }
    val resultsS = remember { mutableStateOf(emptyList<ContactUser>()) }
    val groupNameS = remember { mutableStateOf("") }
    val joinIdS = remember { mutableStateOf("") }
    // While either of these is non-null, the chat page replaces the whole list.
    val openChatS = remember { mutableStateOf<ContactUser?>(null) }; var openChat by openChatS
    val openGroupS = remember { mutableStateOf<ChatGroup?>(null) }; var openGroup by openGroupS
    // A non-null cardUser shows the card dialog. The card holds that user's fetched card and is
    // cleared together with it.
    val cardUserS = remember { mutableStateOf<ContactUser?>(null) }; var cardUser by cardUserS
    val cardS = remember { mutableStateOf<Api.UserCard?>(null) }; var card by cardS
    val cardBusyS = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Drives the debounced search below. It is separate from searchQS, which only goes to the
    // header item.
    val queryS = remember { mutableStateOf("") }; var query by queryS
    var userHits by remember { mutableStateOf(emptyList<ContactUser>()) }
    var hits by remember { mutableStateOf(emptyList<Api.ChatHit>()) }
    var searching by remember { mutableStateOf(false) }

    // Debounced search over users and chat messages.
    LaunchedEffect(query) {
        val q = query.trim()
        // A blank or whitespace-only query clears both result lists at once, with no delay.
        if (q.isEmpty()) {
            userHits = emptyList()
            hits = emptyList()
            return@LaunchedEffect
        }
        delay(350)
        searching = true
        try {
            // The two lookups run one after the other. If the user search throws, the message
            // search is skipped and the catch empties both lists.
            userHits = withContext(Dispatchers.IO) { searchUserHits(token, q) }
            hits = withContext(Dispatchers.IO) { searchChatHits(token, q) }
        } catch (e: Exception) {
            userHits = emptyList()
            hits = emptyList()
        } finally {
            // Runs on success, failure or cancellation, so the "searching" row never sticks.
            searching = false
        }
    }

    // Runs on first composition and again whenever the token changes or refresh is bumped. The
    // loaded flag it sets controls the loading rows below.
    LaunchedEffect(token, refresh) {
        reload(token, friendsS, incomingS, groupsS, errS, loadedS)
    }

    // Reports true to the caller while a direct or group chat is open, and false once both are
    // cleared.
    LaunchedEffect(openChat, openGroup) { onChatState(openChat != null || openGroup != null) }

    // The direct chat passes the user id as peer and null as group. The early return skips the
    // dialog and list, while the remembered state above survives for when onBack clears openChat.
    // Because this check runs first, a direct chat wins if both are set.
    openChat?.let { u ->
        ContactChatScreen(token, u.displayName, "@${u.username}", u.avatar, u.id, null) { openChat = null }
        return
    }
    // The group chat passes null as peer, an empty avatar, and the member count as its subtitle.
    openGroup?.let { g ->
        ContactChatScreen(token, g.name, "${g.memberCount} 人群聊", "", null, g.id) { openGroup = null }
        return
    }

    // Both dismiss paths clear the user and the fetched card together, so reopening for another
    // user does not briefly show the old card.
    if (cardUser != null) {
        AlertDialog(
            onDismissRequest = { cardUser = null; card = null },
            confirmButton = {
                TextButton({ cardUser = null; card = null }) { Text("关闭") }
            },
            title = { Text("用户名片") },
            text = {
                ContactsCardContent(cardS, scope, token, cardBusyS, msgS, refreshS, openChatS, cardUserS)()
            },
        )
    }

    AppPage(showBottomNav = true) {
        val pad = screenPadding().dp
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = pad),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {

            item {
                // The builder gets the holders for mode, dialogs, header search, group name, join
                // id and the lists. Its Content is called with the builder as receiver.
                with(ContactsHeaderItem(modeS, showAddS, showCreateS, showJoinS, scope, token, searchQS, searchBusyS,
                    resultsS, msgS, refreshS, groupNameS, joinIdS, friendsS, groupsS)) { Content() }
                // Header panels and the card report here; a failed load shows its error.
                if (msg.isNotEmpty()) QHint(msg)
                if (err.isNotEmpty()) QHint(err, isError = true)
            }

            item {
                with(SearchFieldItem(queryS)) { Content() }
            }

            // While the query has text, the search sections take the place of the friend and group
            // lists, because those sections require a blank query.
            if (query.isNotBlank()) {
                // Each row is made by a builder that returns a function, which is then called with
                // the lazy item scope and the index.
                item { Text("用户", color = HmHint, fontWeight = FontWeight.Bold) }
                when {
                    // The searching check comes first, so stale hits stay hidden while a new
                    // search runs.
                    searching -> item { Text("搜索中…", color = HmHint) }
                    userHits.isEmpty() -> item { Text("没有匹配用户", color = HmHint) }
                    else -> items(userHits.size) { i -> ContactsUserHitItem(userHits, scope, token, cardUserS, cardS)(this, i) }
                }
                item { Text("消息", color = HmHint, fontWeight = FontWeight.Bold) }
                when {
                    searching -> item { Text("搜索中…", color = HmHint) }
                    hits.isEmpty() -> item { Text("没有命中记录", color = HmHint) }
                    else -> items(hits.size) { i -> ContactsChatHitItem(hits, friendsS, openChatS, groupsS, openGroupS)(this, i) }
                }
            }

            if (query.isBlank() && mode == 0) {
                if (incoming.isNotEmpty()) {
                    item { Text("好友请求", color = HmHint, fontWeight = FontWeight.Bold) }
                    // Requests appear only in mode 0 and only when there is at least one.
                    items(incoming.size) { i -> ContactsRequestItem(incoming, scope, token, msgS, refreshS)(this, i) }
                }
                item { Text("好友", color = HmHint, fontWeight = FontWeight.Bold) }
                when {
                    // Until the first load finishes, "loading" shows instead of a misleading "no
                    // friends" row.
                    !loaded -> item { Text("加载中…", color = HmHint) }
                    friends.isEmpty() -> item { Text("暂无好友", color = HmHint) }
                    else -> items(friends.size) { i -> ContactsFriendItem(friends, openChatS)(this, i) }
                }
            }

            if (query.isBlank() && mode == 1) {
                item { Text("群聊", color = HmHint, fontWeight = FontWeight.Bold) }
                when {
                    !loaded -> item { Text("加载中…", color = HmHint) }
                    groups.isEmpty() -> item { Text("暂无群聊", color = HmHint) }
                    else -> items(groups.size) { i -> ContactsGroupItem(groups, openGroupS)(this, i) }
                }
            }

            // Leaves room below the last row.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

/**
 * Colors for the bubbles of the user's own messages in a direct chat, as ARGB hex.
 */
internal val DmBubbleMine = Color(0xFF95EC69)
internal val DmBubbleMineText = Color(0xFF101010)

    /** 单聊/群聊对话页：轮询拉新消息，三点菜单。 */
    @Composable
    fun ContactChatScreen(token: String, title: String, subtitle: String, avatar: String, peerId: String?, groupId: String?, onBack: () -> Unit) {
        val msgs = remember { mutableStateOf<List<ChatMsg>>(emptyList()) }
        val input = remember { mutableStateOf("") }
        val err = remember { mutableStateOf("") }
        val busy = remember { mutableStateOf(false) }
        val panelOpen = remember { mutableStateOf(false) }
        val ctx = LocalContext.current
        // Starts from the id stored on the device, so own messages can be told apart before the
        // network call below returns.
        val myUid = remember { mutableStateOf(Prefs.myId(ctx)) }
        BackHandler(onBack = onBack)
        val listState = rememberLazyListState()
        val scope = rememberCoroutineScope()
        val menuOpen = remember { mutableStateOf(false) }
        val searchOpen = remember { mutableStateOf(false) }
        val searchQ = remember { mutableStateOf("") }
        val confirmClear = remember { mutableStateOf(false) }
        // Mute and pin flags live in this private preferences file and are read once, on first
        // composition.
        val prefs = remember { ctx.getSharedPreferences("chat_prefs", Context.MODE_PRIVATE) }
        // Key for this conversation, used for ChatCache and as the prefix of the flag keys: peer
        // "42" gives "dm_42" and "dm_42_mute". A group "7" gives "group_7". With both ids null it
        // gives "group_".
        val pk = if (peerId != null) "dm_$peerId" else "group_${groupId ?: ""}"
        val muted = remember { mutableStateOf(prefs.getBoolean("${pk}_mute", false)) }
        val pinned = remember { mutableStateOf(prefs.getBoolean("${pk}_pin", false)) }
        // Confirming empties the shown list at once, then the cache, then the server copy in a
        // coroutine.
        if (confirmClear.value) {
            AlertDialog(
                onDismissRequest = { confirmClear.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmClear.value = false
                        msgs.value = emptyList()
                        // The server's copy and the local cache go too, so the next poll does not bring them back.
                        ChatCache.clear(ctx, pk)
                        scope.launch {
                            // A failed server clear shows its message, or a fixed fallback when it
                            // has none. The local list and cache stay cleared either way.
                            runCatching { withContext(Dispatchers.IO) { if (peerId != null) Api.clearDm(token, peerId) else Api.clearGroup(token, groupId ?: "") } }
                                .onFailure { err.value = it.message ?: "清空失败" }
                        }
                    }) { Text("清空") }
                },
                dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("取消") } },
                title = { Text("清空聊天记录") },
                text = { Text("删除后不可恢复。", color = MaterialTheme.colorScheme.error) }
            )
        }
        // Keyed on the token. On success the fresh id replaces the stored one and is saved. Any
        // failure is ignored and the stored id stays.
        LaunchedEffect(token) {
            try {
                // Takes the id from the first element of the pair that me returns.
                val id = withContext(Dispatchers.IO) { Api.me(token).first.id }
                myUid.value = id
                Prefs.saveMyId(ctx, id)
            } catch (_: Throwable) {
            }
        }
        // 轮询拉消息（约 3s 一次）
        LaunchedEffect(token, peerId, groupId) {
            // Loads once right away and then after every pause. The loop ends only when the effect
            // is cancelled, because the page leaves composition or a key changes, and delay is
            // where that cancellation takes effect.
            while (true) {
                // Receives the message and error holders together with the cache key and the ids.
                contactChatLoad(msgs, ctx, pk, peerId, token, groupId, err)
                delay(3000)
            }
        }
        AppPage(scrollable = false, fullHeight = true, imePadding = true) {
            Column(Modifier.fillMaxSize().padding(horizontal = screenPadding().dp)) {
                Row(Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = onBack, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) { Text("返回") }
                    Spacer(Modifier.width(4.dp))
                    AvatarImage(avatar, 34.dp)
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                        Text(subtitle, maxLines = 1, overflow = TextOverflow.Ellipsis, color = TextMuted, style = MaterialTheme.typography.labelSmall)
                    }
                    // The Box lets the dropdown position itself relative to the "more" button.
                    Box(Modifier) {
                        TextButton(onClick = { menuOpen.value = true }, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)) { Text("更多") }
                        DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                            DropdownMenuItem(text = { Text("修改聊天背景") }, onClick = { menuOpen.value = false
                            })
                            // Flips the flag and writes it under the conversation key in the same
                            // step, so the menu label and the stored value stay in step.
                            DropdownMenuItem(text = { Text(if (muted.value) "取消免打扰" else "消息免打扰") }, onClick = {
                                menuOpen.value = false
                                muted.value = !muted.value
                                prefs.edit().putBoolean("${pk}_mute", muted.value).apply()
                            })
                            DropdownMenuItem(text = { Text(if (pinned.value) "取消置顶" else "聊天置顶") }, onClick = {
                                menuOpen.value = false
                                pinned.value = !pinned.value
                                prefs.edit().putBoolean("${pk}_pin", pinned.value).apply()
                            })
                            // Opens the filter row below the header. It filters only messages
                            // already loaded and makes no server call.
                            DropdownMenuItem(text = { Text("查找聊天内容") }, onClick = { menuOpen.value = false; searchOpen.value = true })
                            DropdownMenuItem(text = { Text("查看聊天文件") }, onClick = { menuOpen.value = false })
                            DropdownMenuItem(text = { Text("清空聊天记录") }, onClick = { menuOpen.value = false; confirmClear.value = true })
                        }
                    }
                }
                if (searchOpen.value) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        QField(searchQ.value, { searchQ.value = it }, "搜聊天记录", Modifier.weight(1f))
                        // Closing also clears the filter text, so the full message list comes
                        // back.
                        TextButton(onClick = { searchOpen.value = false; searchQ.value = "" }) { Text("关闭") }
                    }
                }
                if (err.value.isNotEmpty()) Text(err.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                // The placeholder shows only when no messages are loaded at all. A filter with no
                // match leaves the list empty instead. Tapping the list closes the composer's
                // panel without a ripple.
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
                    // Case-insensitive substring match on the message text, so "Hi" keeps "hi
                    // there". Each poll that replaces msgs re-runs the filter.
                    val shown = if (searchQ.value.isBlank()) msgs.value else msgs.value.filter { it.text.contains(searchQ.value, ignoreCase = true) }
                    // Indexes into the filtered list, so row i is the i-th match, not the i-th
                    // message.
                    items(shown.size) { i -> ContactChatMessageItem(shown, myUid, groupId)(this, i) }
                }
                // Keyed on the message count, so it scrolls only when the count changes. A poll
                // that returns the same number of messages does not move the list.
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
                            // Sends are skipped while busy is true. A new send clears the previous
                            // error first.
                            err.value = ""
                            // Passes the draft, message list, own id and error holders along with
                            // the conversation key and the ids.
                            sendChatMessage(ctx, pk, this, peerId, busy, token, groupId, input, msgs, myUid, err, txt)
                        }
                    },
                    onError = { err.value = it }
                )
            }
        }
    }

// Small state-setter callbacks used by the contacts and chat screens.
internal fun setContactsSearchText(state: MutableState<String>, s: String) { state.value = s }

internal fun setContactUsers(state: MutableState<List<ContactUser>>, list: List<ContactUser>) { state.value = list }

internal fun setChatHits(state: MutableState<List<Api.ChatHit>>, list: List<Api.ChatHit>) { state.value = list }

/**
 * Each setter replaces the whole value of the holder, so anything reading it recomposes with the
 * new value.
 */
internal fun setChatMessages(state: MutableState<List<ChatMsg>>, list: List<ChatMsg>) { state.value = list }

internal fun setChatDraftText(state: MutableState<String>, s: String) { state.value = s }

internal fun setChatNoteText(state: MutableState<String>, s: String) { state.value = s }

internal fun setChatQueryText(state: MutableState<String>, s: String) { state.value = s }

internal fun setChatTitleText(state: MutableState<String>, s: String) { state.value = s }
