package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.PartnerActivity
import com.dranovan.qianling.ui.components.screenPadding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun ActivityLogScreen(token: String, fish: FishItem, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // null = 加载中；空列表 = 真没动态
    val items = remember { mutableStateOf<List<PartnerActivity>?>(null) }
    // 一次性 load（fish.id 变就重拉，点新鱼进来）
    val err = remember { mutableStateOf("") }
    // Keyed on fish.id, so opening another fish fetches again. The old list is not reset to null,
    // so it stays visible until the new result arrives.
    LaunchedEffect(fish.id) {
        scope.launch {
            // The fetch runs on the IO dispatcher, off the main thread. A failure keeps the
            // previous items and only sets the error text. A later success clears the error.
            runCatching { withContext(Dispatchers.IO) { fetchActivities(token, fish) } }
                .onSuccess { items.value = it; err.value = "" }
                .onFailure { err.value = it.message ?: "拉不到动态" }
        }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = screenPadding().dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // header —— 鱼 emoji + 名 + 「别管我」+ 返回
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Order matters: kind "companion" shows the dog before species is checked.
                Text(
                    when {
                        fish.kind == "companion" -> "🐕"
                        fish.species == "dog" -> "🐕"
                        fish.species == "jelly" -> "🪼"
                        else -> "🐠"
                    },
                    fontSize = 22.sp,
                    modifier = Modifier.padding(end = 8.dp),
                )
                // Only an empty label falls back, not a blank one. It uses kind first, then "鱼"
                // when kind is null.
                Text(fish.label.ifEmpty { fish.kind ?: "鱼" }, color = Dust2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(
                    "别管我", color = Danger2, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clip(RoundedCornerShape(999.dp))
                        .clickable { scope.launch { runCatching { dismissCompanion(token, fish) } }; onBack() }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
                Text("返回鱼缸", color = Dust2, fontSize = 11.sp,
                    modifier = Modifier.clickable { onBack() }.padding(horizontal = 6.dp, vertical = 4.dp))
            }
            Spacer(Modifier.height(2.dp))
            Text(
                "动态日志 · 直播里看不到的事 放这儿",
                color = Dust3, fontSize = 9.sp, letterSpacing = 1.sp,
            )
            Spacer(Modifier.height(10.dp))
        }

        // 错误条（只一小条，不挡列表）
        if (err.value.isNotEmpty()) {
            item {
                Text(
                    "⚠ ${err.value}",
                    color = Danger2, fontSize = 10.sp,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color(0xFF2A0F0F)).padding(6.dp),
                )
                Spacer(Modifier.height(6.dp))
            }
        }

        // The list stays null after a failed first load, so the loading line shows under the error
        // bar.
        val list = items.value
        if (list == null) item {
            // 加载中
            Text("· 加载动态中…", color = Dust3, fontSize = 12.sp, modifier = Modifier.padding(20.dp))
        } else if (list.isEmpty()) item {
            Text("这条鱼的池子没动静。再过 7 分钟再来看看。", color = Dust3, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(24.dp))
        } else {
            // Ids must be unique within the list, because LazyColumn throws on duplicate keys.
            items(list, key = { it.id }) { activity -> ActivityItem(activity, fish) }
        }

        item { Spacer(Modifier.height(40.dp)) }
    }
}

/**
 * Formats as 24-hour time in the device time zone, for example ms = 0 at UTC+8 gives "08:00". Any
 * exception yields "".
 */
private fun fmtActivityTime(ms: Long): String = try {
    SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(ms))
} catch (_: Throwable) { "" }
