/*
 * Suspends on UpdateChecker.fetch and returns its AppUpdate unchanged.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.AppUpdate
import com.dranovan.qianling.data.UpdateChecker

suspend fun fetchUpdate(): AppUpdate = UpdateChecker.fetch()
