package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ChatMsg
import com.dranovan.qianling.data.ContactUser

// Small state-setter callbacks used by the contacts and chat screens.
private fun setContactsSearchText(state: MutableState<String>, s: String) { state.value = s }

/**
 * The list is replaced whole, not merged; writing value is what makes Compose redraw screens that
 * read this state.
 */
private fun setContactUsers(state: MutableState<List<ContactUser>>, list: List<ContactUser>) { state.value = list }

private fun setChatHits(state: MutableState<List<Api.ChatHit>>, list: List<Api.ChatHit>) { state.value = list }

/**
 * Callers must pass the full message list, since any earlier messages are dropped.
 */
private fun setChatMessages(state: MutableState<List<ChatMsg>>, list: List<ChatMsg>) { state.value = list }

private fun setChatDraftText(state: MutableState<String>, s: String) { state.value = s }

private fun setChatNoteText(state: MutableState<String>, s: String) { state.value = s }

private fun setChatQueryText(state: MutableState<String>, s: String) { state.value = s }

private fun setChatTitleText(state: MutableState<String>, s: String) { state.value = s }
