/*
 * Switch callback for one plugin: saves the new enabled flag to the store by the plugin's id, then
 * calls reloadPlugins on the shared list state.
 */
package com.dranovan.qianling.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.dranovan.qianling.data.TalkPlugin
import com.dranovan.qianling.data.TalkPluginStore

internal class PluginToggleHandler(
    private val ctx: Context,
    private val plugin: TalkPlugin,
    private val items: MutableState<List<TalkPlugin>>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        TalkPluginStore.toggle(ctx, plugin.id, enabled)
        reloadPlugins(ctx, items)
    }
}
