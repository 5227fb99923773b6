/*
 * Opens a plugin for editing as a callback, copying its name and content into the editor's text
 * states before marking it as the edited plugin.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

import com.dranovan.qianling.data.TalkPlugin

internal class PluginEditOpener(
    private val plugin: TalkPlugin,
    private val name: MutableState<String>,
    private val content: MutableState<String>,
    private val editing: MutableState<TalkPlugin?>,
) : () -> Unit {
    override fun invoke() {
        name.value = plugin.name
        content.value = plugin.content
        // Set last, so the text states already hold this plugin's values when editing becomes
        // non-null.
        editing.value = plugin
    }
}
