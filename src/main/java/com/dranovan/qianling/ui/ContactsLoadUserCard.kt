/*
 * Refetches the given user's card by id, passing the token.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

internal suspend fun contactsLoadUserCard(token: String, c: Api.UserCard): Api.UserCard =
    Api.userCard(token, c.id)
