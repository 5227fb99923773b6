/*
 * Reads the admin settings flag as a Boolean and turns any failure into null instead of throwing.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

internal class FetchRegistrationOpen(private val token: String) {
    suspend operator fun invoke(): Boolean? = runCatching { Api.adminSettings(token) }.getOrNull()
}
