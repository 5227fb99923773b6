/*
 * Holds one friend request; every field has a default, and user may be null.
 */
package com.dranovan.qianling.data

data class FriendRequest(
    val id: Long = 0, val user: ContactUser? = null, val createdAt: Long = 0,
    val toName: String = "",
)
