/*
 * Loads the test build list with the held token; unlike FetchRegistrationOpen, exceptions are not
 * caught here.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.TestBuild

private class FetchTestBuilds(private val token: String) {
    suspend operator fun invoke(): List<TestBuild> = Api.testBuilds(token)
}
