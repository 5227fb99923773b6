/*
 * Shows and edits the signed-in user's profile: avatar, nickname, signature, address and email,
 * all saved with the given token. Local Compose state holds the editable fields, and `me` holds
 * the last user the server returned, which feeds the header and the avatar preview. Two coroutine
 * paths write to that state and report the new user through onChanged: the image picker uploads a
 * new avatar, and the save button sends the text fields. The shared `busy` flag disables the
 * avatar buttons and the save button while either request runs. Two overlays, a full-screen avatar
 * preview and a two-step address picker, are shown by flags that the page sets.
 */
package com.dranovan.qianling.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.User
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.QPrimaryButton
import com.dranovan.qianling.ui.components.AppPage
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ProfileScreen(
    token: String,
    user: User,
    onBack: () -> Unit,
    onChanged: (User) -> Unit,
) {
    val ctx = LocalContext.current
    // Coroutines started from this scope are cancelled when ProfileScreen leaves the composition,
    // so a request still running at that point never writes its results here.
    val scope = rememberCoroutineScope()
    // Each remember has no key, so if the caller later passes a different user, these fields keep
    // their current values instead of resetting to the new user.
    var me by remember { mutableStateOf(user) }
    var nick by remember { mutableStateOf(user.nickname) }
    var addr by remember { mutableStateOf(user.address) }
    var email by remember { mutableStateOf(user.email) }
    var sig by remember { mutableStateOf(user.signature) }
    var busy by remember { mutableStateOf(false) }
    var avatarPreview by remember { mutableStateOf(false) }
    var hint by remember { mutableStateOf("") }
    var ok by remember { mutableStateOf(false) }
    var pickAddr by remember { mutableStateOf(false) }
    var addrStep by remember { mutableStateOf(0) }
    // Holds the choice made at the first step while the second step is open. It is owned by
    // AddressPicker through onPending, and nothing on this screen clears it.
    var pendingAddr by remember { mutableStateOf("") }

    // A null uri means the user left the picker without choosing an image, so nothing changes and
    // busy stays false.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            busy = true
            scope.launch {
                try {
                    // The upload runs on the IO dispatcher, and its result replaces `me` only when
                    // both profileUpdate and profileAvatarData return without throwing. The text
                    // fields are not reset here, so edits the user has not saved stay as typed.
                    me = withContext(Dispatchers.IO) { profileUpdate(token, profileAvatarData(ctx, uri)) }
                    onChanged(me)
                    hint = "头像换好了"
                    ok = true
                } catch (e: Exception) {
                    hint = e.message ?: "头像换不了"
                    ok = false
                } finally {
                    // Runs on success and on failure, so the buttons disabled by busy become
                    // usable again.
                    busy = false
                }
            }
        }
    }

    if (avatarPreview) {
        Dialog(
            onDismissRequest = { avatarPreview = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { avatarPreview = false },
                contentAlignment = Alignment.Center,
            ) {
                AvatarImage(me.avatar, 260.dp, "🐡")
                Column(
                    Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Closes the preview before the system picker opens, so the picker result
                    // comes back to the normal page.
                    TextButton(onClick = {
                        avatarPreview = false
                        picker.launch("image/*")
                    }, enabled = !busy) { Text("换头像", color = Color.White) }
                    Text("点空白处关闭", color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }

    if (pickAddr) {
        AlertDialog(
            onDismissRequest = { pickAddr = false; addrStep = 0 },
            title = { Text(if (addrStep == 0) "选省份" else "选城市") },
            text = {
                AddressPicker(
                    ctx, addrStep, pendingAddr, addr,
                    onStep = { addrStep = it },
                    onPending = { pendingAddr = it },
                    onPicked = { addr = it },
                    close = { pickAddr = false },
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    pickAddr = false
                    addrStep = 0
                }) { Text("关闭") }
            },
        )
    }

    AppPage {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = screenPadding().dp, vertical = 0.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack, contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)) { Text("返回") }
                Spacer(Modifier.width(4.dp))
                Text("个人资料", style = MaterialTheme.typography.headlineSmall)
            }

            QianlingCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.clickable { avatarPreview = true }) {
                        AvatarImage(me.avatar, 72.dp, "🐡")
                    }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        // Reads `me`, not `nick`, so the header shows the saved nickname until a
                        // save succeeds. A blank saved name falls back to a fixed label.
                        Text(me.nickname.ifBlank { "鱼" }, style = MaterialTheme.typography.titleMedium)
                        Text("#${me.uid}", style = MaterialTheme.typography.bodyMedium, color = textMuted)
                        // Opens the same picker as the preview's button, with the same `busy`
                        // guard against starting an upload while another request runs.
                        TextButton(onClick = { picker.launch("image/*") }, enabled = !busy) {
                            Text("点头像可放大，或换图")
                        }
                    }
                }
            }

            QianlingCard(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    nick, { nick = it },
                    label = { Text("昵称") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    sig, { sig = it },
                    label = { Text("个人签名") },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 2,
                )
            }

            QianlingCard(Modifier.fillMaxWidth()) {
                // The field can be typed in directly or filled by the picker, and both write to
                // the same `addr` state.
                OutlinedTextField(
                    addr, { addr = it },
                    label = { Text("地址") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = { addrStep = 0; pickAddr = true }) { Text("选省市区") }
                OutlinedTextField(
                    email, { email = it },
                    label = { Text("邮箱") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // The hint starts empty, so nothing is shown until the first validation message,
            // success or failure.
            if (hint.isNotEmpty()) {
                QHint(hint, isError = !ok)
            }

            QPrimaryButton(
                if (busy) "保存中…" else "保存",
                onClick = {
                    if (nick.isBlank()) {
                        hint = "昵称不能空着"
                        ok = false
                        // The labelled return leaves only the onClick lambda, so busy is never set
                        // and no request starts.
                        return@QPrimaryButton
                    }
                    busy = true
                    scope.launch {
                        try {
                            // updateProfile runs on the IO dispatcher. The state writes after it
                            // happen back on the scope's dispatcher.
                            val updated = withContext(Dispatchers.IO) {
                                Api.updateProfile(token, nick, address = addr, email = email, signature = sig)
                            }
                            // me and the parent are updated before the fields, and all of these
                            // writes happen only when updateProfile returns without throwing.
                            me = updated
                            onChanged(updated)
                            // The fields are reloaded from the server's reply, so whatever the
                            // server stored, for example a trimmed nickname, is what the user now
                            // sees.
                            nick = updated.nickname
                            addr = updated.address
                            email = updated.email
                            sig = updated.signature
                            hint = "存好了"
                            ok = true
                        } catch (e: Exception) {
                            // A failed save leaves every field as the user typed it, so they can
                            // correct it and save again.
                            hint = e.message ?: "保存失败"
                            ok = false
                        } finally {
                            busy = false
                        }
                    }
                },
                disabled = busy,
            )

            Spacer(Modifier.height(16.dp))
        }
    }
}
