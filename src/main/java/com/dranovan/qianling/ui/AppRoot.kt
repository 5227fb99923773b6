/*
 * Decides which screen the app shows at startup and after login or logout. A one-time block loads
 * the saved server base into Api. A probe effect then detects the server and runs a health check,
 * while a second effect, keyed on token and retry, fetches the current user. The when branch picks
 * a screen in priority order: probe spinner, guide, login, loading spinner, error screen, then
 * home. Each path back to login clears the saved token and sets token to null.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ApiException
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.data.User
import com.dranovan.qianling.ui.components.AppPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

@Composable
fun AppRoot() {
    val ctx = LocalContext.current
    // Keyless remember runs once when AppRoot enters composition, so Api.base is set before either
    // effect makes a network call; replace rewrites every "8788" anywhere in the string.
    remember {
        // 启动时读取用户上次保存的服务器，旧端口 8788 改成 8789 并保存
        var base = Prefs.apiBase(ctx)
        if ("8788" in base) { base = base.replace("8788", "8789"); Prefs.saveApiBase(ctx, base) }
        Api.base = base
    }
    var token by remember { mutableStateOf(Prefs.token(ctx)) }
    var user by remember { mutableStateOf<User?>(null) }
    // Starts true only when a token was saved, so a fresh install goes straight to login once the
    // probe finishes.
    var loading by remember { mutableStateOf(token != null) }
    var loadError by remember { mutableStateOf("") }
    var retry by remember { mutableStateOf(0) }

    // 启动预探测：记录能否连上服务器（健康检查不带 token）
    var netReachable by remember { mutableStateOf<Boolean?>(null) }
    // Key of the probe effect; the guide's retry increments it to rerun detection.
    var netAttempt by remember { mutableStateOf(0) }
    var showGuide by remember { mutableStateOf(false) }
    LaunchedEffect(netAttempt) {
        val ok = withContext(Dispatchers.IO) {
            // 先自动探测服务器地址：探测到就直接用
            val found = runCatching { Api.detectBase() }.getOrNull()
            // Saving a newly detected base means the next start reads it in the remember block
            // above.
            if (found != null && found != Api.base) { Api.base = found; Prefs.saveApiBase(ctx, found) }
            // A thrown error and the 3500 ms timeout both end as false through runCatching.
            runCatching { withTimeout(3500) { Api.health() } }.getOrDefault(false)
        }
        netReachable = ok
        if (ok) showGuide = false
        else if (!Prefs.guideShown(ctx)) { Prefs.markGuideShown(ctx); showGuide = true } // 仅首次自动弹出
    }

    // Restarts whenever token changes or retry increments; with a null token it returns before
    // touching loading.
    LaunchedEffect(token, retry) {
        val t = token ?: return@LaunchedEffect
        loading = true; loadError = ""
        try {
            // Only the first element of the pair from Api.me is kept.
            user = withContext(Dispatchers.IO) { Api.me(t) }.first
            Prefs.saveMyId(ctx, user!!.id)
        } catch (e: ApiException) {
            if (e.status == 401) { Prefs.saveToken(ctx, null); token = null } // 凭证失效 -> 回登录
            else loadError = e.message ?: "连不上服务器"
        } catch (e: Exception) { loadError = e.message ?: "连不上服务器" }
        finally { loading = false }
    }
    AppPage {
        when {
            netReachable == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            showGuide -> PermissionGuide(onRetry = { netReachable = null; netAttempt++ }, onDismiss = { showGuide = false })
            // After login the token change restarts the user effect, so the spinner shows while
            // the user is fetched again.
            token == null -> LoginScreen { resp ->
                Prefs.saveToken(ctx, resp.token)
                Prefs.saveMyId(ctx, resp.user.id)
                token = resp.token
                user = resp.user
            }
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            // Reached when loading has finished without a user, meaning the fetch failed with
            // something other than 401.
            user == null -> Column(
                Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("连不上服务器", style = MaterialTheme.typography.titleMedium)
                Text(loadError, color = MaterialTheme.colorScheme.error)
                TextButton({ retry++ }) { Text("重试") }
                TextButton({ Prefs.saveToken(ctx, null); token = null }) { Text("回登录") }
            }
            else -> HomeScreen(token!!, user!!) {
                Prefs.saveToken(ctx, null); Prefs.saveMyId(ctx, ""); token = null; user = null
            }
        }
    }
}
