package com.dranovan.qianling.music

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * 网页登录：在 App 里打开音乐服务的登录页；登录后该站的 Cookie（含 MUSIC_U）整段交给 onCookie。
 * The cookie is read from the WebView's CookieManager after each page load.
 */
@Composable
fun MusicWebLogin(onDismiss: () -> Unit, onCookie: (String) -> Unit) {
    val cookieTo by rememberUpdatedState(onCookie)
    BackHandler(onBack = onDismiss)
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        TextButton(onClick = onDismiss) { Text("取消网页登录") }
        AndroidView(modifier = Modifier.fillMaxWidth().weight(1f), factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        val cookie = CookieManager.getInstance().getCookie(url).orEmpty()
                        if ("MUSIC_U=" in cookie) cookieTo(cookie)
                    }
                }
                loadUrl(MusicApi.base.trimEnd('/') + "/login")
            }
        })
    }
}
