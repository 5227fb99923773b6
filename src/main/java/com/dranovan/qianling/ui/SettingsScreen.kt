/*
 * Builds the settings screen. One composable remembers every piece of screen state: the password
 * form, the email and phone binding forms, and the fields for app reset and update. It passes each
 * value down with a setter lambda to AccountSettings and AppSettings, which draw the state and
 * change it. Bind requests go through a local helper that runs on the screen's coroutine scope,
 * makes the call on the IO dispatcher and writes the returned contact back into state. A
 * row composable draws the tappable header of each collapsible account section.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.AppUpdate
import com.dranovan.qianling.data.User
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.accent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(token: String, user: User, onBack: () -> Unit) {
    // This scope belongs to the composition, so coroutines started by bind or inside AppSettings
    // are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var pendingUpdate by remember { mutableStateOf<AppUpdate?>(null) }
    var busy by remember { mutableStateOf(false) }
    var resetCode by remember { mutableStateOf("") }
    // Starts at 0. Only AppSettings reads this value or changes it, through onResetCd.
    var resetCd by remember { mutableStateOf(0) }
    var pwdOn by remember { mutableStateOf(false) }

    var oldPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var newPwd2 by remember { mutableStateOf("") }
    var pwdTip by remember { mutableStateOf("") }
    var pwdBusy by remember { mutableStateOf(false) }

    var emailOn by remember { mutableStateOf(false) }
    // Seeded from user.email only once. remember has no key here, so a different user passed in
    // later does not reset this value while the screen stays composed.
    var email by remember { mutableStateOf(user.email) }
    var newEmailVal by remember { mutableStateOf("") }
    var emailPass by remember { mutableStateOf("") }
    var emailTip by remember { mutableStateOf("") }

    var phoneOn by remember { mutableStateOf(false) }
    var phone by remember { mutableStateOf(user.phone) }
    var phoneNewVal by remember { mutableStateOf("") }
    var phonePass by remember { mutableStateOf("") }
    var phoneTip by remember { mutableStateOf("") }

    // Binds (or, with an empty value, unbinds) an email or phone after checking the current password
    fun bind(kind: String, value: String, pass: String, done: (String) -> Unit) {
        // An empty password returns before any coroutine starts, and the tip reaches the caller at
        // once through done.
        if (pass.isEmpty()) { done("先填当前密码"); return }
        scope.launch {
            try {
                // bindSecurity sends kind, the current password and the value (empty unbinds).
                val fresh = withContext(Dispatchers.IO) { bindSecurity(token, kind, pass, value) }
                // Any kind other than "email" updates phone. The value stored is the one the
                // server returned, not the typed input.
                if (kind == "email") email = fresh.email else phone = fresh.phone
                // The message depends on the input value, not on the response: an empty value
                // reports the contact as unbound. Any exception ends up in done, with a fallback
                // text when it has no message.
                done(if (value.isEmpty()) "已解绑" else "已绑定")
            } catch (e: Exception) { done(e.message ?: "操作失败") }
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = screenPadding().dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Each section is a single LazyColumn item, so the whole section is laid out and
        // recomposed as one unit.
        item { SettingsHeader(onBack) }

        item {
            AccountSettings(
                bind = ::bind,
                pwdOn = pwdOn,
                onPwdOn = { pwdOn = it },
                oldPwd = oldPwd,
                onOldPwd = { oldPwd = it },
                newPwd = newPwd,
                onNewPwd = { newPwd = it },
                newPwd2 = newPwd2,
                onNewPwd2 = { newPwd2 = it },
                pwdTip = pwdTip,
                onPwdTip = { pwdTip = it },
                pwdBusy = pwdBusy,
                onPwdBusy = { pwdBusy = it },
                email = email,
                emailOn = emailOn,
                onEmailOn = { emailOn = it },
                newEmailVal = newEmailVal,
                onNewEmailVal = { newEmailVal = it },
                emailPass = emailPass,
                onEmailPass = { emailPass = it },
                emailTip = emailTip,
                onEmailTip = { emailTip = it },
                phone = phone,
                phoneOn = phoneOn,
                onPhoneOn = { phoneOn = it },
                phoneNewVal = phoneNewVal,
                onPhoneNewVal = { phoneNewVal = it },
                phonePass = phonePass,
                onPhonePass = { phonePass = it },
                phoneTip = phoneTip,
                onPhoneTip = { phoneTip = it }
            )
        }

        item {
            AppSettings(
                ctx = ctx,
                scope = scope,
                resetCode = resetCode,
                onResetCode = { resetCode = it },
                busy = busy,
                onBusy = { busy = it },
                resetCd = resetCd,
                onResetCd = { resetCd = it },
                pendingUpdate = pendingUpdate,
                onPendingUpdate = { pendingUpdate = it }
            )
        }

        item { SettingsFooter() }
    }
}

/**
 * Draws a full-width tappable row with a title, the current value and a toggle label. A tap
 * anywhere in the row calls onClick, and expanded picks which toggle label is shown.
 */
@Composable
internal fun AccountSectionRow(title: String, value: String, expanded: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 8.dp)
        )
        // The weighted spacer takes up the leftover width, which pushes the toggle label to the
        // end of the row.
        Spacer(Modifier.weight(1f))
        Text(
            if (expanded) "收起 ▴" else "展开 ▾",
            style = MaterialTheme.typography.bodySmall,
            color = accent
        )
    }
}
