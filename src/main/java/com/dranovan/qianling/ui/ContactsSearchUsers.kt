/*
 * Searches users matching the query, returned as contact entries.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ContactUser

internal suspend fun searchUserHits(token: String, q: String): List<ContactUser> =
    Api.searchUsers(token, q)
