/*
 * Fetches the online count with one API call and returns the Int as is.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

internal suspend fun loadPresenceOnce(token: String): Int = Api.presence(token)
