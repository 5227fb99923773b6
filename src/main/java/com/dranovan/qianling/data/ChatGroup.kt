/*
 * Chat group record; memberCount defaults to 1, other fields empty.
 */
package com.dranovan.qianling.data

data class ChatGroup(val id: String = "", val name: String = "", val ownerId: String = "", val memberCount: Int = 1)
