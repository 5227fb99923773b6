/*
 * Deletes one plugin when invoked as a callback: removes it from the store by id, posts a status
 * message, then calls reloadPlugins on the shared list.
 */
package com.dranovan.qianling.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dranovan.qianling.data.TalkPlugin
import com.dranovan.qianling.data.TalkPluginStore

internal class PluginDeleteAction(
    private val ctx: Context,
    private val plugin: TalkPlugin,
    private val msg: MutableState<String>,
    private val items: MutableState<List<TalkPlugin>>,
) : () -> Unit {
    override fun invoke() {
        TalkPluginStore.remove(ctx, plugin.id)
        // A blank name is shown as 未命名 in the message.
        msg.value = "删掉了「${plugin.name.ifBlank { "未命名" }}」"
        reloadPlugins(ctx, items)
    }
}
