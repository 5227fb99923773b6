/*
 * Draws a partner's header inside a lazy list item: a row of buttons, then the fish's name, then a
 * mood hint. Switching is left to the caller's onSwitch, while refresh calls loadPartnerDetail
 * with the same state and err holders that this header reads.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.PartnerState
import com.dranovan.qianling.ui.components.QHint
import kotlinx.coroutines.CoroutineScope

internal class PartnerDetailRow(
   private val fish: FishItem,
   private val canSwitch: Boolean,
   private val onSwitch: () -> Unit,
   private val scope: CoroutineScope,
   private val token: String,
   private val state: MutableState<PartnerState?>,
   private val err: MutableState<String>
) {
   @Composable
   fun invoke(itemScope: LazyItemScope) {
      Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
         // The switch button appears only when canSwitch is true; the refresh button is shown
         // either way.
         if (canSwitch) {
            TextButton(onClick = onSwitch) { Text("切换") }
         }
         // The weighted spacer takes the leftover width, so refresh stays at the row's end even
         // without a switch button.
         Spacer(Modifier.weight(1f))
         // The callback is rebuilt only when scope, token or fish changes; state and err are not
         // keys.
         val onReload = remember(scope, token, fish) {
            { loadPartnerDetail(scope, token, fish, state, err) }
         }
         TextButton(onClick = onReload) { Text("刷新") }
      }
      val name = fish.name
      // An empty name falls back to the generic label.
      Text(
         text = if (name.isEmpty()) "伙伴" else name,
         style = MaterialTheme.typography.headlineSmall
      )
      // The placeholder is shown whenever this expression is null, for example before state holds
      // a value.
      QHint(state.value?.moodText ?: "正在读它的心情…")
   }
}
