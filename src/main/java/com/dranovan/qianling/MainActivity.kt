/*
 * Launcher activity that, on every creation, may open two system permission screens and then shows
 * the Compose App UI.
 */
package com.dranovan.qianling

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Both requests only start system activities and do not wait for a result, so setContent
        // runs whether or not either permission is granted.
        requestIgnoreBattery()
        requestAllFilesAccess()
        setContent { App() }
    }

    /**
     * 申请「免电池优化」白名单：未加白时弹一次系统授权框，失败则忽略。
     */
    private fun requestIgnoreBattery() {
        // Returns quietly if the PowerManager service is missing or the app is already exempt, so
        // the prompt appears only while the app is not exempt.
        val pm = getSystemService(PowerManager::class.java) ?: return
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        runCatching {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:$packageName")))
        }
    }

    /**
     * 主动申请「所有文件访问」（MANAGE_EXTERNAL_STORAGE，Android 11+），失败则忽略。
     */
    private fun requestAllFilesAccess() {
        // The all-files permission exists only from Android 11 (API R); older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            runCatching {
                startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")))
            }
        }
    }
}
