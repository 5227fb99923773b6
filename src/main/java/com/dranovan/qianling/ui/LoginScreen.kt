/*
 * Renders the login and registration form, sends the credentials to Api, and passes a successful
 * LoginResult up through onLogin. All form values live in remembered Compose state inside
 * LoginScreen. A one-time effect fills regOpen from the server, and submit reads username,
 * password, invite and registering at the moment it is called. The registering flag decides which
 * fields and hints appear, and whether submit calls register or login. Network calls run on the IO
 * dispatcher, while state updates and onLogin happen back in the composition's coroutine scope.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.LoginResult
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.QPrimaryButton
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录 / 注册。要不要邀请码由服务端决定：注册关闭时才要邀请码。
 */
@Composable
fun LoginScreen(onLogin: (LoginResult) -> Unit) {
    // These values survive recomposition only, and they reset if the screen leaves composition.
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var registering by remember { mutableStateOf(false) }
    // busy is true from submit until its coroutine finishes, and it disables the primary button so
    // a second tap cannot start a parallel request.
    var busy by remember { mutableStateOf(false) }
    var invite by remember { mutableStateOf("") }
    // An empty err means no error line is drawn; submit and the mode toggle both clear it.
    var err by remember { mutableStateOf("") }
    var regOpen by remember { mutableStateOf<Boolean?>(null) }   // null=查询中 true=开放 false=要邀请码
    val scope = rememberCoroutineScope()

    // 问服务端要不要邀请码；查询失败时保持 null。
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the query runs once per entry into composition rather than on every
        // recomposition.
        regOpen = withContext(Dispatchers.IO) {
            runCatching { Api.registrationOpen() }.getOrNull()
        }
    }

    fun submit() {
        // Only the username is trimmed and the password is sent exactly as typed, so "  bob " logs
        // in as "bob" but spaces in a password count.
        val name = username.trim()
        if (name.isEmpty() || password.isEmpty()) { err = "账号和密码都要填"; return }
        // Clearing err here removes an old message before the new attempt reports its own result.
        busy = true; err = ""
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    // register always receives invite, even when it is empty because regOpen is
                    // true or null and the invite field was never shown.
                    if (registering) Api.register(name, password, invite)
                    else Api.login(name, password)
                }
                // This runs after withContext returns, so the callback is invoked in the scope's
                // context, not on the IO dispatcher.
                onLogin(result)
            } catch (e: Exception) {
                // Any exception from register or login lands here, and a null message falls back
                // to the generic retry text shown by the error hint below.
                err = e.message ?: "失败了，再试一次"
            } finally {
                // Placed in finally, this also resets busy on success, after onLogin has returned.
                busy = false
            }
        }
    }

    // Content is centered vertically when it fits, and imePadding with verticalScroll keeps the
    // form reachable when the keyboard shrinks the space.
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = screenPadding().dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 头像
        Box(
            modifier = Modifier
                .size(104.dp)
                .clip(CircleShape)
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0xFF8FDBFF), Color(0xFFCFF0FF)),
                    ),
                )
                .border(BorderStroke(2.dp, Color(0xCCFFFFFF)), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text("🐟", fontSize = 46.sp)
        }
        Spacer(Modifier.height(14.dp))
        Text("千灵", color = accent, fontSize = 38.sp,
            fontWeight = FontWeight.Bold)
        Text("自由水域 · 和鱼一起玩", color = textMuted, fontSize = 13.sp)
        Spacer(Modifier.height(26.dp))

        QianlingCard(Modifier.fillMaxWidth()) {
            QField(username, { username = it }, placeholder = "账号")
            Spacer(Modifier.height(10.dp))
            QField(password, { password = it }, placeholder = "密码", password = true)
            if (registering) {
                Spacer(Modifier.height(10.dp))
                // Only evaluated in register mode, so none of the three registration hints appear
                // while logging in.
                when (regOpen) {
                    false -> {   // 需要邀请码
                        QField(invite, { invite = it }, placeholder = "邀请码")
                        Spacer(Modifier.height(4.dp))
                        QHint("现在需要邀请码才能注册；找管理员要一个")
                    }
                    true -> QHint("现在开放注册，不用邀请码")
                    else -> QHint("正在检查注册方式…")   // regOpen == null
                }
            }
            if (err.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                QHint(err, isError = true)
            }
            Spacer(Modifier.height(18.dp))
            QPrimaryButton(
                text = if (registering) "注册并进入" else "进 鱼 塘",
                onClick = ::submit,
                disabled = busy,
            )
            Spacer(Modifier.height(4.dp))
            // Switching mode keeps the typed username, password and invite, and only the error is
            // cleared.
            TextButton(onClick = { registering = !registering; err = "" },
                modifier = Modifier.fillMaxWidth()) {
                Text(if (registering) "已经有账号了？直接登录" else "还没有账号？注册一个",
                    color = accent)
            }
        }
        Spacer(Modifier.height(40.dp))
    }
}
