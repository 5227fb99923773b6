/*
 * Loads user records with the held token; any exception thrown propagates to the caller.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

internal class FetchDbUsers(private val token: String) {
    suspend operator fun invoke(): List<Api.DbUser> = Api.adminUserDb(token)
}
