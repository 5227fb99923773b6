/*
 * Shows one test build as a row with its version, size, time and optional notes, plus a button
 * that downloads and installs it. A click stores the build's code in the shared installingCode
 * state, resets installPct and launches a coroutine that fetches the file off the main thread,
 * then passes it to UpdateChecker.install. A nonzero installingCode disables the button. A failure
 * clears it and puts the error text into msg.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.TestBuild
import com.dranovan.qianling.data.UpdateChecker
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements a composable lambda over ColumnScope so it can be passed as card content. The caller
 * owns the three MutableState fields, and installingCode is 0 while nothing downloads.
 */
internal class TestBuildCardContent(
    val build: TestBuild,
    val scope: CoroutineScope,
    val context: Context,
    val token: String,
    val installingCode: MutableState<Int>,
    val installPct: MutableState<Int>,
    val msg: MutableState<String>,
) : @Composable (ColumnScope) -> Unit
{
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1f gives the text column the leftover width, keeping the button at the
            // row's end.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(text = "v" + build.name, style = MaterialTheme.typography.titleSmall)
                Text(text = fmtTestSize(build.size) + " · " + fmtTestTime(build.at), color = textMuted, style = MaterialTheme.typography.bodySmall)
                if (build.notes.isNotBlank()) {
                    Text(text = build.notes, color = textMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            TextButton(onClick = {
                installingCode.value = build.code
                installPct.value = 0
                scope.launch {
                    try {
                        // The download runs on Dispatchers.IO and receives installPct.
                        val f = withContext(Dispatchers.IO) { scope.downloadTestBuild(context, token, build, installPct) }
                        // Cleared before installing so the button enables again once the file is
                        // ready.
                        installingCode.value = 0
                        UpdateChecker.install(context, f)
                    } catch (e: Exception) {
                        // Without this reset the button would stay disabled after a failed
                        // download.
                        installingCode.value = 0
                        msg.value = e.message ?: "下载失败"
                    }
                }
            }, enabled = installingCode.value == 0) {
                // Only the card whose code matches installingCode shows the downloading label.
                Text(text = if (installingCode.value == build.code) "下载中…" else "安装", color = accent)
            }
        }
        if (installingCode.value == build.code) {
            Spacer(modifier = Modifier.height(6.dp))
            // Percent becomes a fraction, for example 50 gives 0.5, a half-filled bar.
            LinearProgressIndicator(progress = { installPct.value / 100f }, modifier = Modifier.fillMaxWidth())
        }
    }
}
