/*
 * Requests friendship by the card's username; the caller treats true as added.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

internal suspend fun contactsRequestFriend(token: String, c: Api.UserCard): Boolean =
    Api.requestFriend(token, c.username)
