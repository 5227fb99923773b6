/*
 * Builds four entries for a chat's dropdown menu. Mute and pin flip a caller-owned flag and save
 * it in SharedPreferences under a key built from prefKey. Search and clear only raise flags that
 * the caller reacts to. Every entry closes the menu by setting menuOpen to false.
 */
package com.dranovan.qianling.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.material3.Text

@Composable
fun ColumnScope.ContactChatMenuContent(
    prefs: SharedPreferences,
    prefKey: String,
    muted: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    pinned: MutableState<Boolean>,
    searchOpen: MutableState<Boolean>,
    confirmClear: MutableState<Boolean>
) {
    // The lambda is rebuilt only when prefs or prefKey change, so it keeps writing to the
    // MutableState objects that were passed when it was built.
    val muteAction = remember(prefs, prefKey) {
        {
            muted.value = !muted.value
            // The flag is flipped first, so the new value is stored; a prefKey of "dm_42" gives
            // the key "dm_42_mute". apply() writes in the background.
            prefs.edit().putBoolean("${prefKey}_mute", muted.value).apply()
            menuOpen.value = false
        }
    }
    DropdownMenuItem(text = { ContactChatMenuMuteLabel(muted) }, onClick = muteAction)
    val pinAction = remember(prefs, prefKey) {
        {
            pinned.value = !pinned.value
            prefs.edit().putBoolean("${prefKey}_pin", pinned.value).apply()
            menuOpen.value = false
        }
    }
    DropdownMenuItem(text = { ContactChatMenuPinLabel(pinned) }, onClick = pinAction)
    // remember has no keys here, so the lambda is built once for this call site.
    val searchAction = remember {
        {
            menuOpen.value = false
            searchOpen.value = true
        }
    }
    DropdownMenuItem(text = { ContactChatMenuSearchLabel() }, onClick = searchAction)
    val clearAction = remember {
        {
            menuOpen.value = false
            confirmClear.value = true
        }
    }
    DropdownMenuItem(text = { ContactChatMenuClearLabel() }, onClick = clearAction)
}

/**
 * The label reads muted.value, so it recomposes and changes text when the toggle flips.
 */
@Composable private fun ContactChatMenuMuteLabel(muted: MutableState<Boolean>) = Text(if (muted.value) "取消免打扰" else "消息免打扰")
@Composable private fun ContactChatMenuPinLabel(pinned: MutableState<Boolean>) = Text(if (pinned.value) "取消置顶" else "聊天置顶")
@Composable private fun ContactChatMenuSearchLabel() = Text("查找聊天内容")
@Composable private fun ContactChatMenuClearLabel() = Text("清空聊天记录")
