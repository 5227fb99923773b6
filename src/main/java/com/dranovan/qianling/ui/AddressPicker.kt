package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Cities

/**
 * 住址两步选：第 0 步列省份（选中的省记进 pending），第 1 步列该省的城市；选好城市把「省 · 市」交给
 * onPicked，记下省市，关掉并回到第 0 步。addr 是当前住址。
 */
@Composable
fun AddressPicker(
    ctx: Context,
    step: Int,
    pending: String,
    addr: String,
    onStep: (Int) -> Unit,
    onPending: (String) -> Unit,
    onPicked: (String) -> Unit,
    close: () -> Unit,
) {
    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
        if (step == 0 && addr.isNotBlank()) Text("现在：$addr")
        val list = if (step == 0) Cities.provinces(ctx) else Cities.citiesOf(ctx, pending)
        for (s in list) {
            TextButton(
                onClick = {
                    if (step == 0) { onPending(s); onStep(1) }
                    else {
                        onPicked("$pending · $s")
                        ctx.getSharedPreferences("profile_prefs", 0).edit()
                            .putString("home_city", s).putString("home_prov", pending).apply()
                        close()
                        onStep(0)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(s, Modifier.fillMaxWidth()) }
        }
    }
}
