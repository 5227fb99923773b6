/*
 * Reads a URI's whole text, giving an empty string if it can't open or on any error.
 */
package com.dranovan.qianling.ui

import android.net.Uri

internal suspend fun readPluginText(context: android.content.Context, uri: Uri): String = try {
    context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() } ?: ""
} catch (_: Throwable) {
    ""
}
