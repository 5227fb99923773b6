/*
 * Fetches a contact's user card from Api by contact id.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ContactUser

internal suspend fun fetchUserCard(token: String, u: ContactUser): Api.UserCard = Api.userCard(token, u.id)
