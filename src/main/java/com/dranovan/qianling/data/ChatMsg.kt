/*
 * Holds one chat message's sender details, text and creation time.
 */
package com.dranovan.qianling.data

data class ChatMsg(
    val id: Long = 0,
    val senderId: String = "",
    val senderName: String = "",
    val senderAvatar: String = "",
    val text: String = "",
    val createdAt: Long = 0,
)
