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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Contacts screen: friends, friend requests, groups and a search over users and messages.
// An open direct or group chat replaces the list; a selected search user shows a card dialog.
@Composable
fun ContactsScreen(token: String, onChatState: (Boolean) -> Unit = {}) {
    // 0 shows friend requests and friends, and 1 shows groups.
    var mode by remember { mutableStateOf(0) }
    var showAdd by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    var showJoin by remember { mutableStateOf(false) }
    var friends by remember { mutableStateOf(emptyList<ContactUser>()) }
    var incoming by remember { mutableStateOf(emptyList<FriendRequest>()) }
    var groups by remember { mutableStateOf(emptyList<ChatGroup>()) }
    var err by remember { mutableStateOf("") }
    var loaded by remember { mutableStateOf(false) }
    // A counter whose only job is to re-key the reload effect.
    var refresh by remember { mutableStateOf(0) }
    var msg by remember { mutableStateOf("") }
    // This is the header's own user search, separate from query below.
    var searchQ by remember { mutableStateOf("") }
    var searchBusy by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf(emptyList<ContactUser>()) }
    var groupName by remember { mutableStateOf("") }
    var joinId by remember { mutableStateOf("") }
    var openChat by remember { mutableStateOf<ContactUser?>(null) }
    var openGroup by remember { mutableStateOf<ChatGroup?>(null) }
    var cardUser by remember { mutableStateOf<ContactUser?>(null) }
    var card by remember { mutableStateOf<Api.UserCard?>(null) }
    var showDetail by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var userHits by remember { mutableStateOf(emptyList<ContactUser>()) }
    var hits by remember { mutableStateOf(emptyList<Api.ChatHit>()) }
    var searching by remember { mutableStateOf(false) }

    // Debounced search over users and chat messages.
    LaunchedEffect(query) {
        val q = query.trim()
        if (q.isEmpty()) {
            userHits = emptyList()
            hits = emptyList()
            return@LaunchedEffect
        }
        // Debounce: a change to query restarts this effect and cancels the pending delay, so only
        // text left unchanged for 350 ms reaches the network. An empty query clears the results at
        // once, without waiting.
        delay(350)
        searching = true
        try {
            userHits = withContext(Dispatchers.IO) { searchUserHits(token, q) }
            // The two searches run one after the other, so messages are only fetched once users
            // have come back. A failure in either one clears both lists.
            hits = withContext(Dispatchers.IO) { searchChatHits(token, q) }
        } catch (e: Exception) {
            userHits = emptyList()
            hits = emptyList()
        } finally {
            searching = false
        }
    }

    // This reloads when the token changes or refresh is incremented. Child callbacks bump refresh
    // instead of calling reload themselves.
    LaunchedEffect(token, refresh) {
        reload(token, { friends = it }, { incoming = it }, { groups = it }, { err = it }, { loaded = it })
    }

    // Tells the caller whenever a direct or group chat opens or closes.
    LaunchedEffect(openChat, openGroup) { onChatState(openChat != null || openGroup != null) }

    // An open chat replaces the whole screen, and the early return stops the list from composing.
    // A direct chat wins if both openChat and openGroup are set.
    openChat?.let { u ->
        ContactChatScreen(token, u.displayName, "@${u.username}", u.avatar, u.id, null) { openChat = null }
        return
    }
    openGroup?.let { g ->
        val gid = g.id
        // Group chats pass a null user id and a group id, and direct chats pass the reverse.
        ContactChatScreen(token, g.name, "${g.memberCount} 人群聊", "", null, gid) { openGroup = null }
        return
    }

    // The dismiss and close actions clear card along with cardUser, so the next user does not
    // briefly show the previous card.
    if (cardUser != null) {
        AlertDialog(
            onDismissRequest = { cardUser = null; card = null },
            confirmButton = {
                TextButton({ cardUser = null; card = null }) { Text("关闭") }
            },
            title = { Text("用户名片") },
            text = {
                CardDialogBody(card, scope, token, showDetail, msg,
                    { refresh++ }, { openChat = it }, { cardUser = it })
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
                ContactsHeader(
                    mode = mode,
                    onMode = { mode = it },
                    onAdd = { showAdd = true },
                    onCreateGroup = { showCreate = true },
                    onJoinGroup = { showJoin = true },
                    scope = scope,
                    token = token,
                    searchQ = searchQ,
                    onSearchQ = { searchQ = it },
                    searchBusy = searchBusy,
                    results = results,
                    msg = msg,
                    onResults = { results = it },
                    onMsg = { msg = it },
                    onRefresh = { refresh++ },
                    groupName = groupName,
                    onGroupName = { groupName = it },
                    joinId = joinId,
                    onJoinId = { joinId = it },
                    friends = friends,
                    groups = groups,
                )
            }

            item {
                ContactsSearchField(query = query, onQuery = { query = it })
            }

            // A non-blank query replaces both tabs. The tab sections below check isBlank, so only
            // one of these views is ever shown.
            if (query.isNotBlank()) {
                item { Text("用户", color = HmHint, fontWeight = FontWeight.Bold) }
                when {
                    // While a search is running, both sections show progress instead of stale
                    // hits.
                    searching -> item { Text("搜索中…", color = HmHint) }
                    userHits.isEmpty() -> item { Text("没有匹配用户", color = HmHint) }
                    else -> items(userHits) { u -> SearchUserRow(u, scope, token, { cardUser = it }, { card = it }) }
                }
                item { Text("消息", color = HmHint, fontWeight = FontWeight.Bold) }
                when {
                    searching -> item { Text("搜索中…", color = HmHint) }
                    hits.isEmpty() -> item { Text("没有命中记录", color = HmHint) }
                    else -> items(hits) { h -> SearchChatRow(h, friends, { openChat = it }, groups, { openGroup = it }) }
                }
            }

            if (query.isBlank() && mode == 0) {
                if (incoming.isNotEmpty()) {
                    item { Text("好友请求", color = HmHint, fontWeight = FontWeight.Bold) }
                    items(incoming) { r -> IncomingRow(r, scope, token, { msg = it }, { refresh++ }) }
                }
                item { Text("好友", color = HmHint, fontWeight = FontWeight.Bold) }
                when {
                    // loaded stays false until reload reports it, so the list shows a loading text
                    // instead of a premature "no friends".
                    !loaded -> item { Text("加载中…", color = HmHint) }
                    friends.isEmpty() -> item { Text("暂无好友", color = HmHint) }
                    else -> items(friends) { u -> FriendRow(u, { openChat = it }) }
                }
            }

            if (query.isBlank() && mode == 1) {
                item { Text("群聊", color = HmHint, fontWeight = FontWeight.Bold) }
                when {
                    !loaded -> item { Text("加载中…", color = HmHint) }
                    groups.isEmpty() -> item { Text("暂无群聊", color = HmHint) }
                    else -> items(groups) { g -> GroupRow(g, { openGroup = it }) }
                }
            }

            // Trailing space so the last row does not sit flush at the bottom edge.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}

private val DmBubbleMine = Color(0xFF95EC69)
private val DmBubbleMineText = Color(0xFF101010)
