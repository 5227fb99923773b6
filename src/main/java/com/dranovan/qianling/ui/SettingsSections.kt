/*
 * Builds the settings screen pieces: header and footer, the account security card with password
 * change and email or phone binding, and the about-and-update item. State is hoisted.
 * AccountSettings takes values plus setter callbacks, while passwordChange and bindAccount write
 * results into MutableState. AppSettings adapts hoisted values into MutableState through Hoisted.
 * Network calls run on the IO dispatcher and report through a message callback.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.AppUpdate
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.theme.QianlingCard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 设置页页首：返回 + 标题。 */
@Composable
fun SettingsHeader(onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("← 返回") }
        Text("设置", style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Adds fixed space at the end of the list.
 */
@Composable
fun SettingsFooter() { Spacer(Modifier.height(20.dp)) }

/** 改密（要原密码）；新密码至少 6 位且两次一致才发。成功后清空三个框。 */
private suspend fun changePassword(token: String, old: String, next: String, tip: (String) -> Unit, clear: () -> Unit) {
    // No length or match check happens here; callers do that first. clear runs only on success, so
    // after a failure the fields keep what was typed and the tip shows the exception message.
    try {
        withContext(Dispatchers.IO) { Api.changePassword(token, old, next) }
        clear(); tip("密码改好了")
    } catch (e: Exception) { tip(e.message ?: "改密失败") }
}

/** SettingsAccountContent 的改密：结果写进 passMsg，最后清掉 passBusy。 */
internal suspend fun passwordChange(
    token: String, oldPass: MutableState<String>, newPass: MutableState<String>, passMsg: MutableState<String>,
    confirmPass: MutableState<String>, passBusy: MutableState<Boolean>,
) {
    // confirmPass is passed only so it can be emptied along with the other two boxes on success.
    changePassword(token, oldPass.value, newPass.value, { passMsg.value = it }) {
        oldPass.value = ""; newPass.value = ""; confirmPass.value = ""
    }
    // Busy is cleared after the attempt, whatever its result.
    passBusy.value = false
}

@Composable
internal fun PasswordButtonContent(passBusy: MutableState<Boolean>) { Text(if (passBusy.value) "改密中…" else "改密码") }

/** SettingsAccountContent 的绑定 / 解绑（value 为空即解绑），要当前密码。 */
internal fun bindAccount(
    scope: CoroutineScope, token: String, email: MutableState<String>, phone: MutableState<String>,
    kind: String, value: String, pass: String, done: (String) -> Unit,
) {
    // An empty password ends here with a message, before any coroutine or request starts.
    if (pass.isEmpty()) { done("先填当前密码"); return }
    scope.launch {
        try {
            val fresh = withContext(Dispatchers.IO) { bindSecurity(token, kind, pass, value) }
            // Only the bound field is refreshed from the server's reply. Any kind other than
            // "email" is treated as phone.
            if (kind == "email") email.value = fresh.email else phone.value = fresh.phone
            // AccountSettings compares against these exact strings to close a section, so changing
            // them changes that behaviour.
            done(if (value.isEmpty()) "已解绑" else "已绑定")
        } catch (e: Exception) { done(e.message ?: "操作失败") }
    }
}

/** 账号安全：改密码，绑定 / 解绑邮箱和手机号。状态都在 SettingsScreen 里，这里只画和改。 */
@Composable
fun AccountSettings(
    bind: (String, String, String, (String) -> Unit) -> Unit,
    pwdOn: Boolean, onPwdOn: (Boolean) -> Unit,
    oldPwd: String, onOldPwd: (String) -> Unit,
    newPwd: String, onNewPwd: (String) -> Unit,
    newPwd2: String, onNewPwd2: (String) -> Unit,
    pwdTip: String, onPwdTip: (String) -> Unit,
    pwdBusy: Boolean, onPwdBusy: (Boolean) -> Unit,
    email: String,
    emailOn: Boolean, onEmailOn: (Boolean) -> Unit,
    newEmailVal: String, onNewEmailVal: (String) -> Unit,
    emailPass: String, onEmailPass: (String) -> Unit,
    emailTip: String, onEmailTip: (String) -> Unit,
    phone: String,
    phoneOn: Boolean, onPhoneOn: (Boolean) -> Unit,
    phoneNewVal: String, onPhoneNewVal: (String) -> Unit,
    phonePass: String, onPhonePass: (String) -> Unit,
    phoneTip: String, onPhoneTip: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // The scope is tied to this card, so a password change in flight is cancelled if the card
    // leaves composition.
    val scope = rememberCoroutineScope()
    // All inputs are single-line and full width; secret fields are masked and type picks the
    // keyboard.
    @Composable
    fun field(value: String, onValue: (String) -> Unit, label: String, secret: Boolean = false, type: KeyboardType = KeyboardType.Text) =
        OutlinedTextField(value, onValue, label = { Text(label) }, modifier = Modifier.fillMaxWidth(), singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = type))
    // An empty tip draws nothing, so no blank line is left.
    @Composable
    fun tip(text: String) { if (text.isNotEmpty()) Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }

    QianlingCard(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("账号安全", style = MaterialTheme.typography.titleMedium)
            // Tapping a row flips its section open or closed.
            AccountSectionRow("密码", "", pwdOn) { onPwdOn(!pwdOn) }
            if (pwdOn) {
                field(oldPwd, onOldPwd, "原密码", secret = true)
                field(newPwd, onNewPwd, "新密码（至少 6 位）", secret = true)
                field(newPwd2, onNewPwd2, "再次输入新密码", secret = true)
                tip(pwdTip)
                Button(onClick = {
                    if (pwdBusy) return@Button
                    when {
                        // Length is checked before matching, so "12345" against "54321" reports
                        // the length rule, not the mismatch.
                        newPwd.length < 6 -> onPwdTip("新密码至少 6 位")
                        newPwd != newPwd2 -> onPwdTip("两次输入不一致")
                        else -> {
                            // Busy is set and the old tip cleared before launching, so a second
                            // tap returns early.
                            onPwdBusy(true); onPwdTip("")
                            scope.launch {
                                // The token is read at tap time. A missing token is sent as an
                                // empty string.
                                changePassword(Prefs.token(ctx).orEmpty(), oldPwd, newPwd, onPwdTip) { onOldPwd(""); onNewPwd(""); onNewPwd2("") }
                                onPwdBusy(false)
                            }
                        }
                    }
                }, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text(if (pwdBusy) "改密中…" else "改密码") }
            }
            AccountSectionRow("邮箱", email.ifEmpty { "未绑定" }, emailOn) { onEmailOn(!emailOn) }
            if (emailOn) {
                field(newEmailVal, onNewEmailVal, "name@example.com 或留空解绑", type = KeyboardType.Email)
                field(emailPass, onEmailPass, "当前密码", secret = true)
                tip(emailTip)
                // The value is trimmed, and an empty value means unbind. Only the two success
                // messages close the section; on error it stays open showing the message.
                OutlinedButton(onClick = {
                    bind("email", newEmailVal.trim(), emailPass) { onEmailTip(it); if (it == "已绑定" || it == "已解绑") onEmailOn(false) }
                }, modifier = Modifier.fillMaxWidth()) { Text("保存邮箱") }
            }
            AccountSectionRow("手机号", phone.ifEmpty { "未绑定" }, phoneOn) { onPhoneOn(!phoneOn) }
            if (phoneOn) {
                field(phoneNewVal, onPhoneNewVal, "手机号（限中国大陆 +86）或留空解绑", type = KeyboardType.Phone)
                field(phonePass, onPhonePass, "当前密码", secret = true)
                tip(phoneTip)
                // Works the same as the email save, using the phone fields.
                OutlinedButton(onClick = {
                    bind("phone", phoneNewVal.trim(), phonePass) { onPhoneTip(it); if (it == "已绑定" || it == "已解绑") onPhoneOn(false) }
                }, modifier = Modifier.fillMaxWidth()) { Text("保存手机号") }
            }
        }
    }
}

/**
 * 关于与更新（SettingsAboutItem 画）。busy 和 pendingUpdate 由 SettingsScreen 持有，这里把值和改值的回调
 * 接成 MutableState 交下去。resetCode / resetCd 只是收着：代码里看不出它们做什么。
 */
@Composable
fun LazyItemScope.AppSettings(
    ctx: Context,
    scope: CoroutineScope,
    resetCode: String, onResetCode: (String) -> Unit,
    busy: Boolean, onBusy: (Boolean) -> Unit,
    resetCd: Int, onResetCd: (Int) -> Unit,
    pendingUpdate: AppUpdate?, onPendingUpdate: (AppUpdate?) -> Unit,
) {
    // Message and progress live only in this item, unlike busy and pendingUpdate, which the caller
    // owns.
    val msg = remember { mutableStateOf("") }
    val progress = remember { mutableStateOf(0) }
    // A fresh Hoisted is built on each recomposition, carrying the current values.
    SettingsAboutItem(ctx, scope, msg, Hoisted(busy, onBusy), progress, Hoisted(pendingUpdate, onPendingUpdate))
}

/** 一个值加改它的回调，当 MutableState 用：读到的是这次组合时的值，写交给回调。 */
private class Hoisted<T>(private val current: T, private val set: (T) -> Unit) : MutableState<T> {
    /**
     * Reads return the value captured when the object was built. Writing true to a false busy
     * calls the callback, but value still reads false until the parent recomposes and builds a new
     * Hoisted.
     */
    override var value: T
        get() = current
        set(v) = set(v)
    /**
     * Destructuring gives the captured value and the callback, matching what value reads and
     * writes.
     */
    override fun component1(): T = current
    override fun component2(): (T) -> Unit = set
}
