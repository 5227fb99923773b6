/*
 * Runs a web minigame full screen in a WebView and tallies play statistics. onCreate stamps the
 * start time and loads the url extra. After each page load, a script hook lets the page close the
 * activity through CloseBridge. onDestroy adds the elapsed time, one play and a last-played time
 * to shared preferences keyed by the name extra.
 */
package com.dranovan.qianling

import android.os.Bundle
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/** 用 WebView 打开一个小游戏网页，关闭时记录游玩时长与次数。 */
class GameActivity : ComponentActivity() {
    private var webView: WebView? = null
    private var gameName = "游戏"
    private var startedAt = 0L

    @Suppress("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("url").orEmpty()
        // With no url the activity ends at once and startedAt stays 0.
        if (url.isBlank()) { finish(); return }
        gameName = intent.getStringExtra("name").orEmpty().ifBlank { "游戏" }
        startedAt = System.currentTimeMillis()

        val web = WebView(this).also { webView = it }
        setContentView(web, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        web.setBackgroundColor(0xFF05111F.toInt())
        web.settings.apply {
            javaScriptEnabled = true; domStorageEnabled = true; useWideViewPort = true
            loadWithOverviewMode = true; setSupportZoom(false); builtInZoomControls = false
            textZoom = 100
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = true; allowContentAccess = true
            allowFileAccessFromFileURLs = false; allowUniversalAccessFromFileURLs = false
        }
        web.addJavascriptInterface(CloseBridge(), "AndroidClose")
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                // This runs after every page load, so the page can always call window.__qlSetView
                // to close the activity; it falls back to history.back if the bridge call throws.
                view?.evaluateJavascript(
                    "window.__qlSetView = function(){ try { AndroidClose.close() } catch (e) { history.back() } }", null)
            }
        }

        web.loadUrl(url)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        val wv = webView
        if (wv != null && wv.canGoBack()) wv.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Nothing was played when onCreate finished early on a blank url.
        if (startedAt > 0L) runCatching {
            val p = getSharedPreferences("game_stats", MODE_PRIVATE)
            // The elapsed time is clamped at zero in case the clock moved back; a start at 1000
            // and a destroy at 61000 adds 60000 ms to total_<name>.
            val add = (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
            p.edit()
                .putLong("total_$gameName", p.getLong("total_$gameName", 0L) + add)
                .putInt("count_$gameName", p.getInt("count_$gameName", 0) + 1)
                .putLong("last_$gameName", System.currentTimeMillis())
                .apply()
        }
        webView?.apply { loadUrl("about:blank"); destroy() }
        webView = null
        super.onDestroy()
    }

    inner class CloseBridge {
        @JavascriptInterface
        fun close() { runOnUiThread { finish() } }
    }
}
