/*
 * Trims the four edited profile fields and sends them with the token to Api.updateProfile,
 * returning the user it gives back.
 */
package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.User

/**
 * Exceptions from the call are not caught here and reach the caller.
 */
suspend fun saveProfileRequest(
    token: String,
    nick: MutableState<String>,
    address: MutableState<String>,
    email: MutableState<String>,
    signature: MutableState<String>
): User {
    // the third parameter keeps its default value
    return Api.updateProfile(
        token,
        nick.value.trim(),
        address = address.value.trim(),
        email = email.value.trim(),
        signature = signature.value.trim()
    )
}
