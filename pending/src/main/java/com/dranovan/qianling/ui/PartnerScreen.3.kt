package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.PartnerState
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun partnerDetailState(state: MutableState<PartnerState>) = state.value
private fun partnerDetailText(state: MutableState<String>) = state.value
private fun partnerDetailFlag(state: MutableState<Boolean>) = state.value
private fun setPartnerDetailFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun partnerDetailOpen(state: MutableState<Boolean>) = state.value
private fun setPartnerDetailOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun loadPartnerDetailThen(
    then: () -> Unit,
    scope: CoroutineScope,
    passportToken: String,
    fish: FishItem,
    state: MutableState<PartnerState>,
    error: MutableState<String>
) {
    loadPartnerDetail(scope, passportToken, fish, state, error)
    // Runs as soon as the fetch has been launched, not after it finishes, so the state and error
    // may still hold their previous values here.
    then()
}

// Fetches the panel on the IO dispatcher; on success stores it and clears the error,
// otherwise stores the failure message.
private fun loadPartnerDetail(
    scope: CoroutineScope,
    passportToken: String,
    fish: FishItem,
    state: MutableState<PartnerState>,
    error: MutableState<String>
) {
    scope.launch {
        // The fetch runs on the IO dispatcher, and the state writes below happen back on the
        // scope's own dispatcher. A thrown exception becomes the error message instead of escaping
        // the coroutine.
        runCatching { withContext(Dispatchers.IO) { fetchPartnerDetail(passportToken, fish) } }
            .onSuccess {
                setPartnerDetailState(state, it)
                setPartnerDetailError(error, "")
            }
            .onFailure { setPartnerDetailError(error, it.message ?: "拉不到面板数据") }
    }
}

@Composable
private fun MoodBar(axis: MoodAxis, value: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(axis.emoji, fontSize = 13.sp)
        Spacer(Modifier.width(6.dp))
        Text(axis.label, color = textMuted, fontSize = 11.sp, modifier = Modifier.width(30.dp))
        // Takes whatever width remains after the fixed-width label and number, so tracks line up
        // across rows.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(8.dp)
                .background(axis.color.copy(alpha = 0.15f), RoundedCornerShape(50))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(value.coerceIn(0, 100) / 100f)
                    .height(8.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(axis.color.copy(alpha = 0.65f), axis.color)
                        ),
                        RoundedCornerShape(50)
                    )
            )
        }
        Spacer(Modifier.width(8.dp))
        // Shows the raw value even when the bar is clamped.
        Text(value.toString(), color = axis.color, fontSize = 11.sp, modifier = Modifier.width(26.dp))
    }
}
