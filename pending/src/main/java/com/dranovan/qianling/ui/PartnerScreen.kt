package com.dranovan.qianling.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textFaint
import com.dranovan.qianling.ui.theme.textMain
import com.dranovan.qianling.ui.theme.textMuted

data class MoodAxis(val fishType: String, val name: String, val emoji: String, val color: Color)

val MOOD_AXES = listOf(
    MoodAxis("joy", "开心", "☀️", Color(0xFFFFB74D)),
    MoodAxis("calm", "安心", "🌿", Color(0xFF7CC7A8)),
    MoodAxis("shy", "害羞", "🌸", Color(0xFFF48FB1)),
    MoodAxis("sulk", "委屈", "🌧️", Color(0xFF90A4AE)),
    MoodAxis("worry", "惦记", "💭", Color(0xFF9575CD))
)

/**
 * Only one view is shown per composition, in this order: settings, then the fish picker, then the
 * detail and chat for a selected fish, then the list. Each earlier branch returns before the later
 * ones compose.
 */
@Composable
fun PartnerScreen(token: String) {
    val scope = rememberCoroutineScope()
    /**
     * A null list means the load has not finished, which shows a spinner. An empty list shows the
     * "no fish yet" prompt. These two states must stay distinct.
     */
    val fishes = remember { mutableStateOf<List<FishItem>?>(null) }
    val detail = remember { mutableStateOf<FishItem?>(null) }
    val showChat = remember { mutableStateOf(false) }
    val showMyFish = remember { mutableStateOf(false) }
    val switching = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    /**
     * Keyed on token, so the load runs on first entry and again whenever the token changes, not on
     * every recomposition.
     */
    LaunchedEffect(token) {
        loadFishes(scope, token, fishes, detail, error)
    }

    if (showSettings.value) {
        // Returning from settings runs loadFishes again, so changes made there appear here.
        PartnerSettingsScreen(token = token, onBack = {
            showSettings.value = false
            loadFishes(scope, token, fishes, detail, error)
        })
        return
    }

    if (showMyFish.value) {
        MyFishScreen(token = token, onBack = {
            showMyFish.value = false
        }, onFishesChanged = {
            loadFishes(scope, token, fishes, detail, error)
        })
        return
    }

    /**
     * A selected fish takes over the screen until detail is cleared, even after fishes reloads.
     */
    if (detail.value != null) {
        if (showChat.value) {
            ChatDevScreen(token = token, fishId = detail.value!!.id, onBack = { showChat.value = false })
        } else {
            // Switching needs at least two fish. While the list is still loading it counts as
            // zero, so the switch option stays off.
            val total = fishes.value?.size ?: 0
            PartnerDetail(token = token, fish = detail.value!!, canSwitch = total > 1, onSwitch = { switching.value = true }, onChat = { showChat.value = true }, onChanged = {
                loadFishes(scope, token, fishes, detail, error)
            })
            if (switching.value) {
                // The dialog has no confirm action. Tapping a row replaces detail and closes the
                // dialog in one step.
                AlertDialog(onDismissRequest = { switching.value = false }, confirmButton = {}, dismissButton = { TextButton(onClick = { switching.value = false }) { Text("取消") } }, title = { Text("换一条一起生活的鱼") }, text = {
                    Column {
                        (fishes.value ?: emptyList()).forEach { f ->
                            Row(Modifier.fillMaxWidth().clickable { detail.value = f; switching.value = false }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                AvatarImage(f.avatar, 30.dp, "🐟")
                                Spacer(Modifier.width(10.dp))
                                // The current fish is matched by id, not by object, so it stays
                                // highlighted after a reload creates new FishItem instances.
                                Text(f.name.ifEmpty { "无名" }, color = if (f.id == detail.value?.id) accent else textMain, fontSize = 14.sp)
                            }
                        }
                    }
                })
            }
        }
        return
    }

    LazyColumn(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = screenPadding().dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("我的一生", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                Text("🐟 鱼", color = accent, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { showMyFish.value = true }.padding(horizontal = 10.dp, vertical = 6.dp))
            }
        }
        // Errors appear above the list without hiding it. An empty string means there is no error.
        if (error.value.isNotEmpty()) {
            item { Text(error.value, color = textFaint, fontSize = 12.sp) }
        }
        item {
            val list = fishes.value
            if (list == null) {
                Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent, strokeWidth = 2.dp, modifier = Modifier.size(22.dp)) }
            } else if (list.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(vertical = 28.dp), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("👀", fontSize = 48.sp)
                        Spacer(Modifier.height(10.dp))
                        Text("在海岸里增养一条鱼", color = textMuted, fontSize = 14.sp)
                        Spacer(Modifier.height(8.dp))
                        Text("去「我的鱼」挑一条你眼缘的，它会和你一起生活。", color = textFaint, fontSize = 12.sp, textAlign = TextAlign.Center)
                        TextButton(onClick = { showSettings.value = true }) { Text("去增养鱼", color = accent, fontSize = 14.sp) }
                    }
                }
            }
        }
    }
}

@Composable
fun WaterRipples() {
    val transition = rememberInfiniteTransition(label = "ripple")
    val r1 = transition.animateFloat(initialValue = 0f, targetValue = 1.8f, animationSpec = infiniteRepeatable(tween(3600, easing = CubicBezierEasing(0.2f, 0.7f, 0.3f, 1f)), RepeatMode.Restart), label = "r1a").value
    // The three ripples share one 3600 ms cycle. Starting the second and third 1200 and 2400 ms
    // late spaces them a third of a cycle apart, so one ring always appears while the others
    // spread.
    val r2 = transition.animateFloat(initialValue = 0f, targetValue = 1.8f, animationSpec = infiniteRepeatable(tween(3600, easing = CubicBezierEasing(0.2f, 0.7f, 0.3f, 1f)), RepeatMode.Restart, initialStartOffset = StartOffset(1200)), label = "r2a").value
    val r3 = transition.animateFloat(initialValue = 0f, targetValue = 1.8f, animationSpec = infiniteRepeatable(tween(3600, easing = CubicBezierEasing(0.2f, 0.7f, 0.3f, 1f)), RepeatMode.Restart, initialStartOffset = StartOffset(2400)), label = "r3a").value

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // p scales a 280×180 dp box, so at p = 0.5 the box is 140×90 dp with alpha 0.4 × 0.5 =
        // 0.2. RoundedCornerShape(50) is 50 percent, which rounds the box into a capsule or
        // circle.
        @Composable
        fun rippleView(p: Float, color: Color) {
            // 块近似圆环涟漪
            Box(Modifier
                .size((280 * p).dp, (180 * p).dp)
                .clip(RoundedCornerShape(50))
                .background(color.copy(alpha = 0.4f * (1f - p), ))
            )
        }
        rippleView(r1, Color(0xB3FFE19D))
        rippleView(r2, Color(0xB37FD9A8))
        rippleView(r3, Color(0xB3AFD2E6))
    }
}
