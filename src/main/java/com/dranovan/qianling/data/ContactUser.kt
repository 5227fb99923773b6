/*
 * Holds one contact's ids, names, avatar and whether they are a friend.
 */
package com.dranovan.qianling.data

/** 联系人；friend 标记是否为好友。 */
data class ContactUser(
    val id: String = "",
    val uid: Int = 0,
    val username: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val friend: Boolean = false,
) {
    /**
     * Falls back to username when nickname is empty.
     */
    val displayName: String get() = if (nickname.isEmpty()) username else nickname
}
