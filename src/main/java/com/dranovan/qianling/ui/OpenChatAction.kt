package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState

import com.dranovan.qianling.data.ContactUser

// Opens the chat with the given contact by storing it in the shared state.
internal class OpenChatAction(val user: ContactUser, val openChat: MutableState<ContactUser?>) : () -> Unit {
    /**
     * Readers of openChat recompose when this write changes its value.
     */
    override fun invoke() {
        openChat.value = user
    }
}
