package com.dranovan.qianling.data

import android.content.Context
import android.net.ConnectivityManager
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Proxy
import java.net.URL

/** 连接探测：本机局域网地址，和一次带超时的 HTTP GET。 */
object NetProbe {
    @Volatile private var appContext: Context? = null

    fun init(ctx: Context) { appContext = ctx.applicationContext }

    /** 本机在当前网络上的 IPv4 局域网地址（系统连接服务给出的），没有则为空。 */
    fun lanIps(): List<String> {
        val cm = appContext?.getSystemService(ConnectivityManager::class.java) ?: return emptyList()
        val props = cm.getLinkProperties(cm.activeNetwork ?: return emptyList()) ?: return emptyList()
        return props.linkAddresses.map { it.address }
            .filter { it is Inet4Address && it.isSiteLocalAddress }
            .mapNotNull { it.hostAddress }
    }

    /** GET url，连接和读取各限 timeoutMs；2xx 即 ok。 */
    fun http(url: String, timeoutMs: Int): Probe = try {
        val conn = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            val code = conn.responseCode
            Probe(url, code in 200..299, "HTTP $code")
        } finally { conn.disconnect() }
    } catch (e: Exception) {
        Probe(url, false, e.message ?: e.javaClass.simpleName)
    }
}
