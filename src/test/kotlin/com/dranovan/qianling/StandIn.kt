package com.dranovan.qianling

import java.io.File
import java.net.ServerSocket

/** Runs stubs/server.py (the stand-in server) on a free port for one test. */
class StandIn(vararg args: String) : AutoCloseable {
    val port: Int = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"
    private val proc: Process = ProcessBuilder(listOf("python3", "stubs/server.py", "--port", "$port") + args)
        .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()

    init {
        val first = proc.inputStream.bufferedReader().readLine()
        check(first != null && "listening" in first) { "stand-in did not start: $first" }
    }

    override fun close() { proc.destroy(); proc.waitFor() }
}

/** Robolectric lists no external storage volume, which Environment.isExternalStorageManager() needs. */
fun addExternalStorage() { org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard") }
