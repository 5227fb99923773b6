package com.dranovan.qianling.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dranovan.qianling.R
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.composePostDisplayName
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.panel
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMuted
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Media markers that ride inside a message's text. */
const val MEDIA_IMG = "[[img]]"
const val MEDIA_VIDEO = "[[video]]"
const val MEDIA_FILE = "[[file]]"

/** Parse a message body into a media part, or null when it's plain text. */
fun parseMedia(text: String): MediaPart? = when {
    // Only a marker at the very start counts; anything after it is trimmed and kept as the path.
    text.startsWith(MEDIA_IMG) -> MediaPart(false, text.removePrefix(MEDIA_IMG).trim())
    text.startsWith(MEDIA_VIDEO) -> MediaPart(true, text.removePrefix(MEDIA_VIDEO).trim())
    text.startsWith(MEDIA_FILE) -> MediaPart(false, text.removePrefix(MEDIA_FILE).trim(), true)
    else -> null
}

/** Turns a relative path into an absolute URL on the API base; absolute URLs pass through. */
fun absoluteUrl(path: String): String =
    if (path.startsWith("http://") || path.startsWith("https://")) path
    else Api.base.trimEnd('/') + path

/** Loads a chat image off the main thread and shows it as a native bitmap, with loading
 *  and failure text in its place until then. */
@Composable
fun ChatImage(path: String, modifier: Modifier = Modifier, maxHeight: Int = 240) {
    // State is keyed on the path, so a new path starts from loading instead of showing the
    // previous bitmap.
    val bmp = remember(path) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(path) { mutableStateOf(false) }
    // A change of path cancels the running load and starts a new one.
    LaunchedEffect(path) {
        bmp.value = withContext(Dispatchers.IO) { loadChatImage(path) }
        // failed stays false while decoding, which keeps the loading text on screen until the
        // result is known.
        failed.value = bmp.value == null
    }
    val b = bmp.value
    when {
        b != null -> Image(
            b.asImageBitmap(), null,
            modifier.fillMaxWidth().heightIn(max = maxHeight.dp).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.FillWidth
        )
        failed.value -> Text("[图片加载失败]", color = textMuted, style = MaterialTheme.typography.bodySmall)
        else -> Text("图片加载中…", color = textMuted, style = MaterialTheme.typography.bodySmall)
    }
}

/** A tappable video card that opens the clip in a fullscreen dialog. */
@Composable
fun VideoCard(path: String) {
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.clip(RoundedCornerShape(12.dp)).background(panelHigh)
            .clickable { open = true }.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("▶", color = accent)
        Spacer(Modifier.width(8.dp))
        Text("点开看视频", style = MaterialTheme.typography.bodyMedium)
    }
    // The path is made absolute here because VideoView needs a full URI.
    if (open) VideoDialog(absoluteUrl(path), onClose = { open = false })
}

/** Fullscreen video dialog using VideoView + MediaController. */
@Composable
private fun VideoDialog(url: String, onClose: () -> Unit) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        setVideoURI(Uri.parse(url))
                        val mc = MediaController(ctx)
                        mc.setAnchorView(this)
                        setMediaController(mc)
                        setOnPreparedListener { mp -> mp.isLooping = false; start() }
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog of its own and no completion callback follows.
                        setOnErrorListener { _, _, _ -> true } // swallow; dialog stays, user can close
                        // VideoView holds a start() made before preparation and plays once
                        // prepared; the prepared listener starts playback again as well.
                        start()
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            Text(
                "关闭",
                modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).clickable { onClose() },
                color = Color.White
            )
        }
    }
}

/**
 * The chat input bar with emoji, sticker, image, video and file tools. Attachments are
 * uploaded and sent as a media link in the message text through [onSendText], which also
 * sends plain text and stickers.
 */
@Composable
fun ChatComposer(
    token: String,
    input: String,
    onInput: (String) -> Unit,
    disabled: Boolean,
    /** Whether the tray beneath the input is open. */
    panelOpen: Boolean,
    onPanelChange: (Boolean) -> Unit,
    placeholder: String = "说点什么…",
    /** When true only the photo and file tools are shown, with no tray. */
    fileOnly: Boolean = false,
    onSendText: suspend (String) -> Unit,
    onError: (String) -> Unit
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploading = remember { mutableStateOf(false) }
    val sending by uploading
    var tab by remember { mutableStateOf(0) } // 0 表情 / 1 更多

    suspend fun sendAttachment(prefix: String, name: String, bytes: ByteArray) {
        sendAttachment(uploading, token, prefix, name, bytes, onSendText, onError)
    }

    val imgPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The image is read and re-encoded (off the main thread) before the size check, so the 8 MB
        // limit applies to the JPEG rather than the original file.
        scope.launch { sendAttachment(MEDIA_IMG, "chat.jpg", readImageBytes(ctx, uri) ?: return@launch) }
    }
    val vidPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch { sendAttachment(MEDIA_VIDEO, "clip.mp4", readVideoBytes(ctx, uri) ?: return@launch) }
    }
    // Any file: sends the raw bytes under the picked file's name.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The name is the file's display name, else the last path segment of the URI. A blank one
        // falls back to "file_" plus the current time in milliseconds.
        val name = composePostDisplayName(ctx, uri).substringAfterLast('/').ifBlank { null }
            ?: "file_" + System.currentTimeMillis()
        scope.launch { sendAttachment(MEDIA_FILE, name, readFileBytes(ctx, uri) ?: return@launch) }
    }

    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            QField(input, onInput, if (sending) "发送中…" else placeholder, Modifier.weight(1f))
            Spacer(Modifier.width(6.dp))
            TextButton(
                onClick = { val t = input.trim(); onPanelChange(false); if (t.isNotEmpty()) scope.launch { onSendText(t) } },
                enabled = !disabled && !sending
            ) { Text("发送") }
        }
        // Tool row under the input.
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // fileOnly: just photo + file. Otherwise photo, video, emoji and more.
            if (fileOnly) {
                ToolIcon(R.drawable.ic_chat_photo, "图片") { onPanelChange(false); imgPicker.launch("image/*") }
                ToolIcon(R.drawable.ic_chat_file, "文件") { onPanelChange(false); filePicker.launch("*/*") }
            } else {
                ToolIcon(R.drawable.ic_chat_photo, "图片") { onPanelChange(false); imgPicker.launch("image/*") }
                ToolIcon(R.drawable.ic_chat_video, "视频") { onPanelChange(false); vidPicker.launch("video/*") }
                ToolIcon(R.drawable.ic_chat_emoji, "表情") { tab = 0; onPanelChange(!(panelOpen && tab == 0)) }
                ToolIcon(R.drawable.ic_chat_add, "更多") { tab = 1; onPanelChange(!(panelOpen && tab == 1)) } // 更多
            }
            Spacer(Modifier.weight(1f))
        }
        // Fixed-height tray below the tool row; none when fileOnly.
        if (!fileOnly && panelOpen) {
            Box(
                Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                    .background(panelHigh),
                contentAlignment = Alignment.TopStart
            ) {
                // Any tab other than 0 shows the more tray.
                when (tab) {
                    0 -> EmojiPanel(
                        onEmoji = { onInput(input + it) },
                        onSticker = { name ->
                            onPanelChange(false)
                            if (!disabled && !sending) scope.launch { sendStickerAction(onSendText, name) }
                        }
                    )
                    else -> MorePanel(
                        onPhoto = { onPanelChange(false); imgPicker.launch("image/*") },
                        onVideo = { onPanelChange(false); vidPicker.launch("video/*") }
                    )
                }
            }
        }
    }
}

@Composable private fun SmallAction(label: String, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(50)).background(panelHigh).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp)) {
        Text(label, color = accent, style = MaterialTheme.typography.bodySmall)
    }
}

// Emoji offered in the emoji tab.
private val EMOJIS = listOf(
    "😀", "😄", "😁", "😆", "😂", "🤣", "😊", "😍", "🥰", "😘", "😜", "🤪", "😎", "🤩",
    "🥳", "😭", "😤", "😡", "🥺", "😴", "🤔", "🙄", "😅", "😇", "🤗", "🐟", "🐳", "🐠", "🌊", "💙",
    "✨", "🎉", "❤️", "🔥", "👀", "🤝", "👋", "🙏", "💪", "🌙"
)

/** Emoji grid + a 表情包 tab of the illustrated stickers (tap passes the sticker name
 *  to [onSticker]). */
@Composable private fun EmojiPanel(onEmoji: (String) -> Unit, onSticker: (String) -> Unit) {
    // This tab state belongs to the emoji tray alone and is separate from the composer's
    // emoji/more tab.
    var tab by remember { mutableStateOf(0) } // 0 表情 / 1 表情包
    Column(Modifier.fillMaxSize().padding(6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = { tab = 0 }) {
                Text("表情", color = if (tab == 0) accent else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { tab = 1 }) {
                Text("千灵表情包", color = if (tab == 1) accent else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        if (tab == 0) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(2.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // 40 emoji in rows of 8 give 5 full rows.
                EMOJIS.chunked(8).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        row.forEach { e ->
                            Text(e, style = MaterialTheme.typography.titleLarge,
                                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { onEmoji(e) }.padding(8.dp))
                        }
                    }
                }
            }
        } else {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(2.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The last row may hold fewer than 4 stickers; SpaceEvenly spreads whatever is
                // there.
                Stickers.names.chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                        row.forEach { name ->
                            Box(Modifier.size(66.dp).clip(RoundedCornerShape(12.dp)).clickable { onSticker(name) },
                                contentAlignment = Alignment.Center) {
                                StickerView(name, Modifier.size(58.dp))
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Large photo and video tiles for the more (+) tray. */
@Composable private fun MorePanel(onPhoto: () -> Unit, onVideo: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BigTile(R.drawable.ic_chat_photo, "图片", onPhoto)
            BigTile(R.drawable.ic_chat_video, "视频", onVideo)
            // The two weighted spacers take up the leftover width so the tiles stay at the start
            // of the row.
            Spacer(Modifier.weight(1f)); Spacer(Modifier.weight(1f))
        }
    }
}

@Composable private fun BigTile(icon: Int, label: String, onClick: () -> Unit) {
    Column(
        Modifier.size(84.dp).clip(RoundedCornerShape(14.dp)).background(panel.copy(alpha = 0.6f)).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
    ) {
        Image(painterResource(icon), null, Modifier.size(40.dp))
        Spacer(Modifier.height(4.dp))
        Text(label, color = accent, style = MaterialTheme.typography.bodySmall)
    }
}

/** A tool icon in the row under the input. */
@Composable private fun ToolIcon(icon: Int, label: String, onClick: () -> Unit) {
    Box(
        Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) { Image(painterResource(icon), label, Modifier.size(34.dp)) }
}

/** Uploads an attachment and sends it as [prefix] + its URL; [uploading] is true meanwhile. */
suspend fun sendAttachment(
    uploading: MutableState<Boolean>, token: String, prefix: String, name: String, bytes: ByteArray,
    onSendText: suspend (String) -> Unit, onError: (String) -> Unit,
) {
    // 8 MB is 8,388,608 bytes. The check comes before sending is set, so an oversized pick
    // never shows the sending state.
    if (bytes.size > 8 * 1024 * 1024) return onError("文件太大了，8 MB 以内")
    uploading.value = true
    try {
        val url = withContext(Dispatchers.IO) { Api.upload(token, name, bytes) }
        // onSendText is inside the try, so a failure while sending the link is also reported
        // through onError, and finally always clears sending.
        onSendText(prefix + url)
    } catch (e: Exception) {
        onError(e.message ?: "发送失败")
    } finally { uploading.value = false }
}

/** Decodes the picked image, scales it down to at most 1280 px on its long side and
 *  re-encodes it as JPEG. */
internal fun readChatImage(ctx: Context, uri: Uri): ByteArray? {
    // Any failure to open or decode returns null. The caller then drops the pick without calling
    // onError.
    var bm = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    }.getOrNull() ?: return null
    // The scale factor never exceeds 1, so small images are never enlarged. For example, 4000×3000
    // gives 1280/4000 = 0.32 and becomes 1280×960, while 800×600 keeps a scale of 1 and stays as
    // it is.
    val scale = minOf(1f, 1280f / maxOf(bm.width, bm.height))
    // coerceAtLeast(1) keeps an extreme aspect ratio from rounding a side down to zero. For
    // example, 10000×5 scales the short side to 0.64, which would truncate to 0.
    val w = (bm.width * scale).toInt().coerceAtLeast(1)
    val h = (bm.height * scale).toInt().coerceAtLeast(1)
    // A new bitmap is made only when a side actually changes; otherwise the decoded one is
    // compressed directly.
    if (w != bm.width || h != bm.height) {
        bm = Bitmap.createScaledBitmap(bm, w, h, true)
    }
    val out = ByteArrayOutputStream()
    // JPEG at quality 85 drops any transparency in the picked image.
    bm.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return out.toByteArray()
}

/**
 * The stream is read up to 8 MB and one byte more, so an oversized file is known without holding
 * all of it. The result is null on any exception or when no stream can be opened.
 */
internal fun readBytes(ctx: Context, uri: Uri): ByteArray? = runCatching {
    ctx.contentResolver.openInputStream(uri)?.use { it.readAtMost(8 * 1024 * 1024 + 1) }
}.getOrNull()

/** Reads to the end of the stream or to [max] bytes, whichever comes first. */
internal fun InputStream.readAtMost(max: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
    while (out.size() < max) {
        val n = read(buf, 0, minOf(buf.size, max - out.size()))
        if (n < 0) break
        out.write(buf, 0, n)
    }
    return out.toByteArray()
}
