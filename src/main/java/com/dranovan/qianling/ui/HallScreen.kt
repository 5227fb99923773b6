/*
 * Shows the shared hall chat and keeps it fresh by polling the server every four seconds with
 * load(), which replaces the message list on each success. Messages arrive newest first and are
 * drawn in a reversed LazyColumn, so index 0 sits at the bottom. Tapping another author's avatar
 * calls openCard. That opens a profile dialog, which can switch into a report form. Sending goes
 * through ChatComposer's onSendText, which posts the text, adds a local copy at the front, scrolls
 * to it and reloads.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.HallMsg
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.ChatComposer
import com.dranovan.qianling.ui.components.ChatImage
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.StickerView
import com.dranovan.qianling.ui.components.Stickers
import com.dranovan.qianling.ui.components.VideoCard
import com.dranovan.qianling.ui.components.absoluteUrl
import com.dranovan.qianling.ui.components.decodeAvatar
import com.dranovan.qianling.ui.components.parseMedia
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 大厅 —— 全员共用的一条闲聊流。按新→旧排列，倒过来显示正好是聊天流的样子。 */
@Composable
fun HallScreen(token: String, onBack: () -> Unit) {
    // Replaced as a whole on every successful poll, so any local additions last only until the
    // next load() succeeds.
    var msgs by remember { mutableStateOf<List<HallMsg>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    // hint holds send failures and appears above the composer, while err holds poll failures and
    // appears under the header.
    var hint by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    // True while a send is in flight; it is passed to ChatComposer as disabled so a second send
    // cannot start.
    var sending by remember { mutableStateOf(false) }
    var panelOpen by remember { mutableStateOf(false) }   // 表情/图片面板是否展开
    val scope = rememberCoroutineScope()
    val list = rememberLazyListState()
    // A non-empty cardId both opens the dialog and marks which profile is current. card stays null
    // while that profile is loading or if loading failed.
    var cardId by remember { mutableStateOf("") }
    var card by remember { mutableStateOf<Api.UserCard?>(null) }
    var cardMsg by remember { mutableStateOf("") }
    var reportOpen by remember { mutableStateOf(false) }
    var reportText by remember { mutableStateOf("") }

    // Runs the request on the IO dispatcher. On failure the old msgs stay on screen and only err
    // changes, falling back to a fixed text when the exception has no message.
    suspend fun load() {
        runCatching { withContext(Dispatchers.IO) { Api.hall(token) } }
            .onSuccess { msgs = it; err = "" }
            .onFailure { err = it.message ?: "大厅连不上" }
    }

    // 大厅是流，隔几秒再拉一次就行
    LaunchedEffect(Unit) { while (true) { load(); delay(4000) } }

    suspend fun openCard(id: String) {
        // Clear the previous card first, so another user's profile is never shown while this one
        // loads; an answer that comes after another card was opened is dropped.
        cardId = id; card = null; cardMsg = "读取中…"
        // Suppose A is opened and then B. A's answer arrives when cardId is already B, so it is
        // ignored. The same happens if the dialog was dismissed, because cardId is then empty.
        runCatching { withContext(Dispatchers.IO) { Api.userCard(token, id) } }
            .onSuccess { if (cardId == id) { card = it; cardMsg = "" } }
            .onFailure { if (cardId == id) cardMsg = it.message ?: "拉不到资料" }
    }

    // Every way of closing the dialog clears cardId, card and reportOpen together. The report
    // button appears only once card has loaded. Until then both buttons just close the dialog.
    if (cardId.isNotEmpty()) AlertDialog(
        onDismissRequest = { cardId = ""; card = null; reportOpen = false },
        confirmButton = {
            if (reportOpen && card != null) {
                // The id is copied before launching, so the report goes to the profile that was
                // open when the button was tapped. A failure keeps the dialog open and shows the
                // error in cardMsg.
                TextButton(onClick = {
                    val id = cardId
                    scope.launch {
                        runCatching { withContext(Dispatchers.IO) { Api.reportUser(token, id, reportText) } }
                            .onSuccess { cardId = ""; card = null; reportOpen = false }
                            .onFailure { cardMsg = it.message ?: "没写上去，再试一次" }
                    }
                }, enabled = reportText.isNotBlank()) { Text("写好了") }
            } else TextButton(onClick = { cardId = ""; card = null; reportOpen = false }) { Text("关") }
        },
        dismissButton = {
            if (!reportOpen && card != null) TextButton(onClick = { reportOpen = true }) { Text("投诉") }
            else TextButton(onClick = { cardId = ""; card = null; reportOpen = false }) { Text("关") }
        },
        title = {
            val n = card?.username?.ifBlank { "鱼塘客${card?.uid ?: ""}" } ?: "鱼的资料"
            Text(n, maxLines = 1, overflow = TextOverflow.Ellipsis)
        },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                // 头像
                AvatarImage(card?.avatar ?: "", size = 84.dp, fallback = "🐡")
                Spacer(Modifier.height(10.dp))
                // cardMsg shows the loading text or a load or report error. A successful load
                // clears it.
                if (cardMsg.isNotEmpty()) Text(cardMsg, style = MaterialTheme.typography.bodySmall, color = textMuted)
                // The details appear only after a successful load. The UID part is added only when
                // uid is above zero.
                card?.let { c ->
                    Text("@${c.username}${if (c.uid > 0) " · UID ${c.uid}" else ""}",
                        style = MaterialTheme.typography.bodySmall, color = textMuted)
                    if (c.signature.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        Text(c.signature, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("获赞 ${c.likeCount}", style = MaterialTheme.typography.labelSmall, color = textMuted)
                }
                // 加好友 / 点赞 while the report field is closed
                if (!reportOpen) HallCardActions(scope, token, reportOpen, { reportOpen = it }, cardId, reportText,
                    { reportText = it }, { cardMsg = it }, card, { card = it })
                // While reporting, the reason field takes the place of the add-friend and like
                // actions.
                if (reportOpen) {
                    Spacer(Modifier.height(10.dp))
                    QField(reportText, { reportText = it }, "写个举报理由")
                }
            }
        }
    )

    // From top to bottom: header, divider, poll error, message list (weight 1f takes the leftover
    // height), send hint and composer.
    Column(Modifier.fillMaxSize().padding(horizontal = screenPadding().dp)) {
        Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, modifier = Modifier.width(64.dp)) { Text("上一页") }
            Text("大厅", Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
            // This spacer matches the 64dp back button, so the weighted title stays centred in the
            // row.
            Spacer(Modifier.width(64.dp))
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.onSurface.copy(alpha = .08f)))

        if (err.isNotEmpty()) Text(err, Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)

        // 列表：点一下收起展开的面板
        val tapAway = remember { MutableInteractionSource() }
        // With the list reversed, scrollToItem(0) lands on the newest message at the bottom.
        // Tapping empty list space closes the emoji/media panel. Passing a null indication means
        // that tap shows no ripple.
        LazyColumn(state = list, reverseLayout = true,
            modifier = Modifier.weight(1f).clickable(tapAway, indication = null) { panelOpen = false },
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Because the layout is reversed, this placeholder sits at the bottom of the list
            // area.
            if (msgs.isEmpty()) item { Text("大厅还没人开口，鱼们在润着。", color = textMuted, modifier = Modifier.padding(12.dp)) }
            // Each bubble's author tap launches openCard in the screen scope, because openCard
            // suspends.
            items(msgs) { m ->
                MessageBubble(m, m.mine) { id -> scope.launch { openCard(id) } }
            }
        }

        if (hint.isNotEmpty()) Text(hint, Modifier.padding(horizontal = 12.dp), color = textMuted, style = MaterialTheme.typography.bodySmall)

        // 输入栏：文字、表情、图片/视频
        ChatComposer(
            token = token, input = input, onInput = { input = it },
            disabled = sending, panelOpen = panelOpen,
            onPanelChange = { panelOpen = it },
            onSendText = { text ->
                sending = true
                try {
                    // The id returned by the server keys the local echo below. If this call
                    // throws, input is left as typed so it can be sent again.
                    val id = withContext(Dispatchers.IO) { Api.sayHall(token, text) }
                    input = ""; hint = ""
                    // 本地立刻显示，下次轮询会被服务端数据覆盖
                    msgs = listOf(HallMsg(id, "user", "我", text = text, mine = true)) + msgs
                    // Item 0 is the message just added. A failed scroll is ignored so it cannot
                    // turn a successful send into an error hint.
                    runCatching { list.scrollToItem(0) }
                    // A failed reload is swallowed here. The local copy stays until a later poll
                    // succeeds.
                    runCatching { load() }
                } catch (e: Exception) {
                    // Falls back to a fixed text when the exception carries no message.
                    hint = e.message ?: "没发出去"
                } finally {
                    // Runs on success and on failure alike, so the composer is always enabled
                    // again.
                    sending = false
                }
            },
            onError = { hint = it })
    }
}

// 按名字固定一个颜色，列表一眼好认谁是谁
private val AvatarColors = listOf(
    Color(0xFF5CC4F7), Color(0xFF7BD88F), Color(0xFFFFB65C),
    Color(0xFFB58CF7), Color(0xFFF78CA0), Color(0xFF62C7C0),
)

/**
 * floorMod keeps the index in 0 until the list size even when hashCode is negative. For a hash of
 * -7, floorMod(-7, 6) gives 5, where -7 % 6 would give -1. Equal names always get the same colour.
 */
private fun avatarColor(name: String): Color {
    val h = Math.floorMod(name.hashCode(), AvatarColors.size)
    return AvatarColors[h]
}

/** 头像：能解出图就显示图，否则显示名字末字，底色按名字固定。 */
@Composable
private fun Avatar(name: String, avatar: String = "", onClick: (() -> Unit)? = null) {
    // Uses the last character of the trimmed name. A blank name falls back to "鱼".
    val letter = name.trim().takeLast(1).ifEmpty { "鱼" }
    // Decodes again only when the avatar string changes. A null result shows the letter instead.
    val bmp = remember(avatar) { decodeAvatar(avatar) }
    // Clipping before the background makes the colour fill only the circle.
    val base = Modifier.size(38.dp).clip(CircleShape).background(avatarColor(name))
    // Only avatars given an onClick are clickable. The user's own avatar is passed none.
    Box(if (onClick != null) base.clickable { onClick() } else base,
        contentAlignment = Alignment.Center) {
        if (bmp != null) {
            Image(
                bmp.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            Text(letter, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** 一条消息。自己的靠右，别人的靠左并带头像和名字。 */
@Composable
private fun MessageBubble(msg: HallMsg, mine: Boolean, onAuthorClick: (String) -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // A tap is ignored when authorId is empty, so such messages never open the dialog.
        if (!mine) { Avatar(msg.authorName, msg.authorAvatar, onClick = { if (msg.authorId.isNotEmpty()) onAuthorClick(msg.authorId) }); Spacer(Modifier.width(8.dp)) }
        // Caps the bubble at 280dp and aligns the name and bubble to the same side as the row.
        Column(Modifier.widthIn(max = 280.dp), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            if (!mine) Text(msg.authorName, color = textMuted, style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(start = 4.dp, bottom = 3.dp))
            // The top corner next to the avatar is 4dp and the other three are 16dp, which gives
            // the bubble its pointer shape.
            Box(
                Modifier.clip(RoundedCornerShape(topStart = if (mine) 16.dp else 4.dp, topEnd = if (mine) 4.dp else 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp))
                    .background(if (mine) BubbleMine else panelHigh)
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                contentAlignment = Alignment.TopStart
            ) {
                val m = parseMedia(msg.text)
                // 表情不是正文，认得就画图
                val st = Stickers.parse(msg.text)
                // The sticker check runs first, so a text that both parsers recognise is drawn as
                // a sticker. Otherwise parseMedia picks plain text, a video, a file link or an
                // image.
                if (st != null) {
                    StickerView(st, Modifier.size(110.dp))
                    } else {
                        if (m == null) {
                            Text(msg.text, style = MaterialTheme.typography.bodyMedium,
                                color = if (mine) BubbleMineText else MaterialTheme.colorScheme.onSurface)
                        } else if (m.video) {
                            VideoCard(m.url)
                        } else if (m.file) {
                            // The handler is read during composition because the click lambda
                            // cannot read composition locals.
                            val uri = LocalUriHandler.current
                            // The label shows only the last path segment. The link opened is the
                            // URL after absoluteUrl.
                            Text("📎 ${m.url.substringAfterLast('/')}", Modifier.clickable { uri.openUri(absoluteUrl(m.url)) },
                                color = accent, style = MaterialTheme.typography.bodyMedium)
                        } else {
                            ChatImage(m.url)
                        }
                    }
            }
        }
        // The user's own avatar always uses the name "我", so its colour and letter never change.
        // It gets no click handler.
        if (mine) { Spacer(Modifier.width(8.dp)); Avatar("我", msg.authorAvatar) }
    }
}

// 自己气泡的底色和字色
private val BubbleMine = Color(0xFF95EC69)
/**
 * Used only for plain text in the user's own bubbles. Other bubbles use the theme's onSurface
 * colour.
 */
private val BubbleMineText = Color(0xFF101010)
