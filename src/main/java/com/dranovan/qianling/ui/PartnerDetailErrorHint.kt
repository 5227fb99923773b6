/*
 * Shows the shared error text as an error hint inside a lazy list item; reading err.value during
 * composition redraws it whenever that text changes.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.ui.components.QHint

internal class PartnerDetailErrorHint(private val err: MutableState<String>) {
   @Composable
   fun invoke(itemScope: LazyItemScope) {
      QHint(err.value, isError = true)
   }
}
