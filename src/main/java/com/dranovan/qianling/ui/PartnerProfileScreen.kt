/*
 * Edits a partner's avatar, name, one-line intro and persona, and deletes the partner.
 * PartnerProfileScreen creates the editable state and hands the MutableState holders themselves to
 * the item helpers, so their edits land in the same objects that saving reads. Saving goes through
 * partnerProfileScreenSave, which runs saveFishCard on the IO dispatcher and uses busy and msg for
 * its guard and feedback. A picked photo is shrunk by readImageDataUrl into a JPEG data URL stored
 * in the avatar state. Deleting needs confirmation in a dialog, then calls deleteFishRequest and
 * onDeleted.
 */
package com.dranovan.qianling.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.FishItem
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import com.dranovan.qianling.ui.components.screenPadding
import java.io.ByteArrayOutputStream
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 修改同伴资料：头像换图（相册选图，本机缩小后存）+ 名字 + 设定，单列布局。
@Composable
fun PartnerProfileScreen(token: String, fish: FishItem, onBack: () -> Unit, onSaved: () -> Unit, onDeleted: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Keyed on fish, so the four edit fields reset to the new values when a different fish is
    // passed in; busy, msg and the confirm flag are not keyed and carry over.
    val nameState = remember(fish) { mutableStateOf(fish.name) }
    val introState = remember(fish) { mutableStateOf(fish.intro) }
    val personaState = remember(fish) { mutableStateOf(fish.persona) }
    val avatarState = remember(fish) { mutableStateOf(fish.avatar) } // 头像：相册选图后为 data:URL
    val busyState = remember { mutableStateOf(false) }
    val msgState = remember { mutableStateOf("") }
    val confirmState = remember { mutableStateOf(false) } // 点删除先二次确认，防手滑
    var avatar by avatarState
    var busy by busyState
    var msg by msgState
    var confirmDelete by confirmState

    // 头像换图：从相册选图（PickVisualMedia 免相册权限），本机缩小成小图转 data:URL 存。
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            scope.launch {
                // Decoding and compressing run off the main thread; on a null result the old
                // avatar is kept and only the message is set.
                val url = withContext(Dispatchers.IO) { readImageDataUrl(ctx, uri) }
                if (url != null) avatar = url else msg = "图片读不出来"
            }
        }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = screenPadding().dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            // Each helper gets shared MutableState objects rather than plain values, so anything
            // it edits writes straight back into this screen's state.
            PartnerProfileHeader(onBack, scope, token, fish, nameState, introState, personaState, avatarState, onSaved, busyState, msgState)(this) // 页首：返回 + 标题 + 保存
        }

        // The hint row exists only while msg is non-empty; saving clears msg first, which removes
        // the row.
        if (msg.isNotEmpty()) { // 出错时提示
            item { PartnerProfileMsgHint(msgState)(this) } // 报错条
        }

        item { with(PartnerProfileAvatarItem(pickImage, avatarState)) { Render() } } // 头像换图

        item { PartnerProfileBasicItem(nameState, introState)(this) } // 名字 + 一句话

        item { PartnerProfilePersonaItem(personaState)(this) } // 性格设定输入框

        // 危险区：删除，点了先弹框二次确认（防手滑）
        item { PartnerProfileDeleteItem(busyState, confirmState)(this) }

        item { PartnerProfileFooter() }
    }

    if (confirmDelete) { // 删除二次确认框
        AlertDialog(
            onDismissRequest = { if (!busy) confirmDelete = false },
            title = { Text("删除「${fish.name}」？", style = MaterialTheme.typography.titleSmall) },
            text = { DeleteWarningText() },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                // onDeleted runs only if the request returns without throwing;
                                // busy is not reset on success.
                                withContext(Dispatchers.IO) { deleteFishRequest(token, fish) }
                                onDeleted()
                            } catch (e: Throwable) {
                                // On failure the reason goes into msg and the buttons are enabled
                                // again, with the dialog still open.
                                msg = "删除失败：${e.message}"
                                busy = false
                            }
                        }
                    }
                ) { DeleteConfirmLabel() } // 确认删（带 busy 态）
            },
            dismissButton = { TextButton(enabled = !busy, onClick = { confirmDelete = false }) { CancelLabel() } } // 取消
        )
    }
}

// 读相册图：缩放到 160 像素以内，转 JPEG 的 data:URL；读不出返回 null
internal fun readImageDataUrl(ctx: Context, uri: Uri): String? = runCatching {
    // A null stream or a failed decode returns null from the whole function; any exception inside
    // runCatching also ends as null.
    val bitmap = ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    // The image is fitted inside 160×160 with its aspect kept, e.g. 800×400 gives scale 0.2 and
    // becomes 160×80; smaller images are enlarged, so 80×40 also becomes 160×80.
    val scale = min(160f / bitmap.width, 160f / bitmap.height)
    // coerceAtLeast(1) stops a very thin image from getting a zero side, e.g. 4000×10 scales to a
    // height of 0.4, which would truncate to 0.
    val small = Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true
    )
    // NO_WRAP keeps the Base64 text on one line, as the data URL prefix below expects.
    val out = ByteArrayOutputStream()
    small.compress(Bitmap.CompressFormat.JPEG, 82, out)
    "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}.getOrNull()

// 保存：忙时忽略；成功交给 onSaved，失败把原因写进提示
internal fun partnerProfileScreenSave(
    scope: CoroutineScope, busy: MutableState<Boolean>, msg: MutableState<String>, token: String, fish: FishItem,
    name: MutableState<String>, intro: MutableState<String>, persona: MutableState<String>, avatar: MutableState<String>, onSaved: () -> Unit,
) {
    // A second tap while a save is running is ignored.
    if (busy.value) return
    busy.value = true
    msg.value = ""
    scope.launch {
        runCatching {
            // The holders are passed, not their values, so saveFishCard reads whatever the fields
            // hold when it runs.
            withContext(Dispatchers.IO) { saveFishCard(token, fish, name, intro, persona, avatar) }
        }.onSuccess {
            onSaved()
        }.onFailure {
            // Falls back to a fixed text when the exception carries no message.
            msg.value = "没改成：" + (it.message ?: "服务器没回")
        }
        // busy is cleared after either outcome, and after onSaved has run on success.
        busy.value = false
    }
}

@Composable
private fun PartnerProfileFooter() {
    // Blank space at the end of the list, after the delete item.
    Spacer(Modifier.height(40.dp))
}

@Composable
private fun DeleteWarningText() {
    // Body text of the delete confirmation dialog.
    Text("删了就找不回来：它的记忆、日记和聊天都会一起没掉。")
}

@Composable
private fun DeleteConfirmLabel() {
    Text("删除", color = MaterialTheme.colorScheme.error)
}

@Composable
private fun CancelLabel() {
    Text("取消")
}
