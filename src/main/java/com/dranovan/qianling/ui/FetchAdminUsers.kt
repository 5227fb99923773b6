/*
 * Suspending pass-through that hands the token to Api.adminUsers and returns its User list as is.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.User

suspend fun fetchAdminUsers(token: String): List<User> = Api.adminUsers(token)
