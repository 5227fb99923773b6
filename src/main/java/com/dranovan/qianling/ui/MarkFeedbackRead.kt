/*
 * Forwards the token to Api.markFeedbackRead and suspends until that call finishes.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.data.Api

suspend fun markFeedbackRead(token: String) { Api.markFeedbackRead(token) }
