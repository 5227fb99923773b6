/*
 * Builds the Compose screens for living with a partner fish. PartnerScreen picks one full-screen
 * view per composition by checking a set of boolean and nullable states in a fixed order, and each
 * branch returns early so only that view (plus an optional dialog) is emitted. Data comes from
 * blocking loaders run on Dispatchers.IO inside coroutines launched from a remembered scope.
 * Results land in MutableState objects that are passed down to helpers and read back on
 * recomposition. PartnerDetail opens the activity log and the day-paged diary book as sub-screens
 * in the same early-return way, and the rest are mood drawing helpers, a ripple animation and date
 * formatters.
 */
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
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.Danger2
import com.dranovan.qianling.ui.theme.Dust2
import com.dranovan.qianling.ui.theme.Dust3
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textFaint
import com.dranovan.qianling.ui.theme.textMain
import com.dranovan.qianling.ui.theme.textMuted
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.dranovan.qianling.data.PartnerState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import com.dranovan.qianling.data.PartnerMoodDay
import androidx.compose.foundation.lazy.items
import com.dranovan.qianling.data.PartnerActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.font.FontFamily
import com.dranovan.qianling.data.PartnerMemory

/**
 * Five mood axes; MoodBar reads the emoji, label and color of whichever axis it is given, so a new
 * axis only needs an entry here with its own color.
 */
val MOOD_AXES = listOf(
    MoodAxis("joy", "开心", "☀️", Color(0xFFFFB74D)),
    MoodAxis("calm", "安心", "🌿", Color(0xFF7CC7A8)),
    MoodAxis("shy", "害羞", "🌸", Color(0xFFF48FB1)),
    MoodAxis("sulk", "委屈", "🌧️", Color(0xFF90A4AE)),
    MoodAxis("worry", "惦记", "💭", Color(0xFF9575CD))
)

/**
 * Routes between settings, the fish picker, chat, the selected fish's detail and a fallback list,
 * driven only by the remembered flags below; closing a sub-screen means clearing its flag, which
 * recomposes into the next branch down.
 */
@Composable
fun PartnerScreen(token: String) {
    val scope = rememberCoroutineScope()
    // Null means the fish list has not loaded yet, which is different from an empty list; the
    // fallback list below shows a spinner for null and an empty state for an empty list.
    val fishes = remember { mutableStateOf<List<FishItem>?>(null) }
    // The selected fish; once a load returns a non-empty list this is set, so the detail branch
    // takes over and the fallback list is seen only while loading, after a failed load, or when
    // the list is empty.
    val detail = remember { mutableStateOf<FishItem?>(null) }
    val showChat = remember { mutableStateOf(false) }
    val showMyFish = remember { mutableStateOf(false) }
    val switching = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // Keyed on token, so a new token fetches the list again; the same loader is reused by every
    // callback below that can change which fish exist.
    LaunchedEffect(token) {
        loadFishes(scope, token, fishes, detail, error)
    }

    // Settings is checked first, so it hides every other view even while a fish is selected;
    // leaving it reloads because settings may have added or removed fish.
    if (showSettings.value) {
        PartnerSettingsScreen(token = token, onBack = {
            showSettings.value = false
            loadFishes(scope, token, fishes, detail, error)
        })
        return
    }

    // onBack only closes the picker, while onDone reloads and leaves it open, so the list is fresh
    // when the user returns.
    if (showMyFish.value) {
        MyFishScreen(token = token, onBack = {
            showMyFish.value = false
        }, onDone = {
            loadFishes(scope, token, fishes, detail, error)
        })
        return
    }

    // detail.value is read twice with !! below; this is sound because nothing in this composition
    // clears it between this check and those reads.
    if (detail.value != null) {
        if (showChat.value) {
            // Chat takes the fish id once as its starting fish; switching fish later does not
            // reach an open chat screen.
            ChatDevScreen(token = token, initialFishId = detail.value!!.id, onBack = { showChat.value = false })
        } else {
            // A null list counts as zero, so switching is offered only when at least two fish are
            // loaded.
            val total = fishes.value?.size ?: 0
            PartnerDetail(token = token, fish = detail.value!!, canSwitch = total > 1, onSwitch = { switching.value = true }, onChat = { showChat.value = true }, onChanged = {
                loadFishes(scope, token, fishes, detail, error)
            })
            if (switching.value) {
                // The dialog has no confirm button; tapping a row is the confirmation, and both
                // that tap and the cancel button clear the flag so the dialog closes.
                AlertDialog(onDismissRequest = { switching.value = false }, confirmButton = {}, dismissButton = { TextButton(onClick = { switching.value = false }) { Text("取消") } }, title = { Text("换一条一起生活的鱼") }, text = {
                    Column {
                        (fishes.value ?: emptyList()).forEach { f ->
                            Row(Modifier.fillMaxWidth().clickable { detail.value = f; switching.value = false }.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                AvatarImage(f.avatar, 30.dp, "🐟")
                                Spacer(Modifier.width(10.dp))
                                // A fish with an empty name shows a placeholder, and the row whose
                                // id matches the current selection is drawn in the accent color.
                                Text(f.name.ifEmpty { "无名" }, color = if (f.id == detail.value?.id) accent else textMain, fontSize = 14.sp)
                            }
                        }
                    }
                })
            }
        }
        return
    }

    // Fallback list shown when no fish is selected: a header, an optional error line, and then
    // either a spinner or the empty state.
    LazyColumn(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = screenPadding().dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("我的一生", color = textMain, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                Text("🐟 鱼", color = accent, fontSize = 13.sp, modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { showMyFish.value = true }.padding(horizontal = 10.dp, vertical = 6.dp))
            }
        }
        // The error item is added only when there is text; a later successful load clears it.
        if (error.value.isNotEmpty()) {
            item { Text(error.value, color = textFaint, fontSize = 12.sp) }
        }
        item {
            val list = fishes.value
            // A failed load leaves the list null, so the spinner keeps turning under the error
            // line until a later load succeeds.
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
                        // Sends the user to settings rather than the fish picker; leaving settings
                        // runs loadFishes again.
                        TextButton(onClick = { showSettings.value = true }) { Text("去增养鱼", color = accent, fontSize = 14.sp) }
                    }
                }
            }
        }
    }
}

/**
 * Draws three expanding ellipses that restart every 3600 ms, staggered by 1200 ms so one starts
 * every third of a period.
 */
@Composable
fun WaterRipples() {
    val transition = rememberInfiniteTransition(label = "ripple")
    // Progress runs from 0 to 1.8, past the point where the ripple has fully faded, so each ripple
    // grows for a short while invisibly before it restarts.
    val r1 = transition.animateFloat(initialValue = 0f, targetValue = 1.8f, animationSpec = infiniteRepeatable(tween(3600, easing = CubicBezierEasing(0.2f, 0.7f, 0.3f, 1f)), RepeatMode.Restart), label = "r1a").value
    // The start offsets of 1200 and 2400 delay only the first run; after that each ripple loops on
    // the shared 3600 ms period.
    val r2 = transition.animateFloat(initialValue = 0f, targetValue = 1.8f, animationSpec = infiniteRepeatable(tween(3600, easing = CubicBezierEasing(0.2f, 0.7f, 0.3f, 1f)), RepeatMode.Restart, initialStartOffset = StartOffset(1200)), label = "r2a").value
    val r3 = transition.animateFloat(initialValue = 0f, targetValue = 1.8f, animationSpec = infiniteRepeatable(tween(3600, easing = CubicBezierEasing(0.2f, 0.7f, 0.3f, 1f)), RepeatMode.Restart, initialStartOffset = StartOffset(2400)), label = "r3a").value

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // Size scales with progress from a 280 by 180 dp base, and RoundedCornerShape(50) is a
        // percentage so the box reads as an ellipse; at p = 0.5 it is 140 by 90 dp with alpha 0.4
        // × 0.5 = 0.2, and from p = 1 on alpha is clamped to 0.
        @Composable
        fun rippleView(p: Float, color: Color) {
            // 块近似圆环涟漪
            Box(Modifier
                .size((280 * p).dp, (180 * p).dp)
                .clip(RoundedCornerShape(50))
                .background(color.copy(alpha = (0.4f * (1f - p)).coerceAtLeast(0f), ))
            )
        }
        // copy(alpha = …) replaces the alpha byte in these colors, so only their RGB parts reach
        // the screen.
        rippleView(r1, Color(0xB3FFE19D))
        rippleView(r2, Color(0xB37FD9A8))
        rippleView(r3, Color(0xB3AFD2E6))
    }
}

// Reloads the partner list; keeps the current selection if it is still present
private fun loadFishes(
    scope: CoroutineScope, token: String, fishes: MutableState<List<FishItem>?>, detail: MutableState<FishItem?>, err: MutableState<String>,
) {
        // The loader runs on the IO dispatcher, and the state writes happen back in the scope's
        // own context after withContext returns.
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadPartnerFishes(token) } }
                .onSuccess { list ->
                    fishes.value = list
                    // If nothing is selected yet, no id matches, so the first fish is chosen; an
                    // empty list gives null, which sends PartnerScreen to the empty state.
                    if (list.none { it.id == detail.value?.id }) {
                        detail.value = list.firstOrNull()
                    }
                    // The error is cleared only on success; on failure fishes and detail keep
                    // their previous values.
                    err.value = ""
                }
                .onFailure { e -> err.value = e.message ?: "拉不到伙伴" }
        }
}

/**
 * Shows one fish's panel. A local MutableState holds the fetched PartnerState and error, and that
 * same object is handed to the child rows so their writes show up here too.
 */
@Composable
private fun PartnerDetail(
    token: String,
    fish: FishItem,
    canSwitch: Boolean,
    onSwitch: () -> Unit,
    onChat: () -> Unit,
    onChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Kept as a holder and also wrapped by the delegate below, so this composable reads and writes
    // `state` directly while children receive the MutableState itself.
    val stateHolder = remember { mutableStateOf<PartnerState?>(null) }
    var state by stateHolder
    val errHolder = remember { mutableStateOf("") }
    var err by errHolder
    var showDiary by remember { mutableStateOf(false) }
    var showLog by remember { mutableStateOf(false) }

    // Same fetch as loadPartnerDetail, but a failure stores the exception message, or an empty
    // string when there is none.
    fun load() {
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { loadPartnerState(token, fish) } }
                .onSuccess {
                    state = it
                    err = ""
                }
                .onFailure { e -> err = e.message.orEmpty() }
        }
    }

    // 进详情自动刷一次
    LaunchedEffect(fish.id) {
        load()
    }
    // The log and the diary replace the whole panel through early return; closing them clears the
    // flag and the panel recomposes with the state it already had.
    if (showLog) {
        ActivityLogScreen(token, fish, { showLog = false })
        return
    }
    // After a diary change both the parent's fish list (via onChanged) and this panel's state are
    // fetched again, so the memory count on the diary card stays current.
    if (showDiary) {
        DiaryBookScreen(token, fish, { showDiary = false }, {
            onChanged()
            load()
        })
        return
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = screenPadding().dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // PartnerDetailRow returns something that is invoked with this item's LazyItemScope; it
        // receives the same state and error holders as this panel.
        item { PartnerDetailRow(fish, canSwitch, onSwitch, scope, token, stateHolder, errHolder).invoke(this) }
        if (err.isNotEmpty()) {
            item {
                PartnerDetailErrorHint(errHolder).invoke(this)
            }
        }
        // Card order is fixed here: activity log, diary, mood, then the chat link at the bottom.
        item { ActivityLogEntry(fish) { showLog = true } }
        item { DiaryEntry(state) { showDiary = true } }
        item { PartnerMoodItem(stateHolder) }
        item { PartnerFooter(onChat) }
    }
}

/** 详情里的「动态日志」入口。 */
@Composable
private fun ActivityLogEntry(fish: FishItem, onOpen: () -> Unit) {
    // The whole card is clickable and opens the activity log sub-screen.
    QianlingCard(Modifier.fillMaxWidth().clickable { onOpen() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("动态日志", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // An empty fish name falls back to a neutral pronoun in the hint text.
            Text("看看${fish.name.ifEmpty { "TA" }}在干什么 ›", color = textMuted, fontSize = 12.sp)
        }
    }
}

/** 详情里的「日记本」入口：记忆条数和最近几条记忆。 */
@Composable
private fun DiaryEntry(state: PartnerState?, onOpen: () -> Unit) {
    // Shows the count the server reports next to whatever memories PartnerState carries; before
    // the first load state is null, so the card shows 0 and no rows.
    QianlingCard(Modifier.fillMaxWidth().clickable { onOpen() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("日记本", color = textMain, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            // memoryCount and the memories list are separate fields, so the count can be larger
            // than the number of rows shown below it.
            Text("${state?.memoryCount ?: 0} 条记忆 ›", color = textMuted, fontSize = 12.sp)
        }
        state?.memories.orEmpty().forEach { m ->
            Text("· ${m.text}", color = textMuted, fontSize = 13.sp, maxLines = 2, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/** 详情页底：去聊天台跟它说话。 */
@Composable
private fun PartnerFooter(onChat: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        TextButton(onClick = onChat) { Text("去聊天台跟它说话", color = accent, fontSize = 14.sp) }
    }
}

/**
 * Thin getters and setters over MutableState, used by loadPartnerDetail so it updates the holders
 * without knowing their delegate form.
 */
private fun partnerDetailState(state: MutableState<PartnerState?>) = state.value
private fun setPartnerDetailState(state: MutableState<PartnerState?>, value: PartnerState) { state.value = value }
private fun setPartnerDetailError(state: MutableState<String>, value: String) { state.value = value }
private fun partnerDetailText(state: MutableState<String>) = state.value
private fun partnerDetailFlag(state: MutableState<Boolean>) = state.value
private fun setPartnerDetailFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun partnerDetailOpen(state: MutableState<Boolean>) = state.value
private fun setPartnerDetailOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Runs `then` right after launching the fetch, not after it completes, so `then` cannot rely on
 * the new state already being stored.
 */
private fun loadPartnerDetailThen(
    then: () -> Unit,
    scope: CoroutineScope,
    token: String,
    fish: FishItem,
    state: MutableState<PartnerState?>,
    error: MutableState<String>
) {
    loadPartnerDetail(scope, token, fish, state, error)
    then()
}

// Fetches the panel on the IO dispatcher; on success stores it and clears the error,
// otherwise stores the failure message.
internal fun loadPartnerDetail(
    scope: CoroutineScope,
    token: String,
    fish: FishItem,
    state: MutableState<PartnerState?>,
    error: MutableState<String>
) {
    // Failures with no message get a fixed fallback text, so the error holder never ends up empty
    // after a failed fetch.
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { loadPartnerState(token, fish) } }
            .onSuccess {
                setPartnerDetailState(state, it)
                setPartnerDetailError(error, "")
            }
            .onFailure { setPartnerDetailError(error, it.message ?: "拉不到面板数据") }
    }
}

/**
 * One labeled bar per axis: emoji, label, a track, a filled part and the number, laid out in
 * fixed-width columns so bars line up across rows.
 */
@Composable
internal fun MoodBar(axis: MoodAxis, value: Int) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(axis.emoji, fontSize = 13.sp)
        Spacer(Modifier.width(6.dp))
        Text(axis.label, color = textMuted, fontSize = 11.sp, modifier = Modifier.width(30.dp))
        Box(
            modifier = Modifier
                .weight(1f)
                .height(8.dp)
                .background(axis.color.copy(alpha = 0.15f), RoundedCornerShape(50))
        ) {
            // Fill width is the value clamped to 0..100 as a fraction: 42 fills 42 %, 130 fills
            // the whole track and -5 leaves it empty.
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
        // Prints the raw value, so a value outside 0..100 shows as is even though the bar is
        // clamped.
        Text(value.toString(), color = axis.color, fontSize = 11.sp, modifier = Modifier.width(26.dp))
    }
}

/**
 * Plots one point per day, left to right in list order, above a row of day labels that share the
 * width equally.
 */
@Composable
internal fun MoodWeekChart(list: List<PartnerMoodDay>) {
    // Average mood per day; days without any entries sit at the midline (50).
    val averages = list.map { it.mood.values.takeIf { v -> v.isNotEmpty() }?.average()?.toFloat() ?: 50f }
    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Canvas(modifier = Modifier.fillMaxWidth().height(96.dp)) {
            // Sizes are in pixels; pad keeps the lines and points 10 px away from the top and
            // bottom edges.
            val w = size.width
            val h = size.height
            val pad = 10f
            // Three guide lines at 100, 50 and 0: with h = 200 px they sit at y = 10, 100 and 190.
            for (i in 0..2) {
                val y = pad + (h - pad * 2) * i / 2f
                drawLine(Color(0x14000000), Offset(6f, y), Offset(w - 6f, y), strokeWidth = 1f)
            }
            // With fewer than two days there is no line to draw, and step below would divide by
            // zero, so only the guide lines appear.
            if (averages.size < 2) return@Canvas
            // Points span the width less 6 px at each side: with w = 300 and five days, step =
            // (300 − 12) / 4 = 72 px.
            val step = (w - 6f * 2) / (averages.size - 1)
            val points = averages.mapIndexed { index, v ->
                val x = 6f + index * step
                // Higher moods sit higher on screen: an average of 70 with h = 200 gives y = 200 −
                // 10 − 0.7 × 180 = 64.
                val y = h - pad - (v.coerceIn(0f, 100f) / 100f) * (h - pad * 2)
                Offset(x, y)
            }
            val path = Path().apply {
                moveTo(points[0].x, points[0].y)
                for (index in 1 until points.size) lineTo(points[index].x, points[index].y)
            }
            drawPath(path = path, color = accent, style = Stroke(width = 2.2f))
            points.forEach { drawCircle(accent, radius = 3.5f, center = it) }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Keeps only the last five characters of each day string; the labels are evenly
            // weighted and do not line up exactly with the point x positions.
            list.forEach { day ->
                Text(
                    text = day.day.takeLast(5),
                    modifier = Modifier.weight(1f),
                    color = textMuted,
                    fontSize = 8.5.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}

/**
 * Lists one fish's activities and offers a way to dismiss the companion. Its list state, error
 * line and loading text are all local.
 */
@Composable
private fun ActivityLogScreen(token: String, fish: FishItem, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // null = 加载中；空列表 = 真没动态
    val items = remember { mutableStateOf<List<PartnerActivity>?>(null) }
    // 一次性 load（fish.id 变就重拉，点新鱼进来）
    val err = remember { mutableStateOf("") }
    // Keyed on fish.id, so entering for another fish fetches again; an error leaves any previously
    // shown list in place.
    LaunchedEffect(fish.id) {
        scope.launch {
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
                Text(
                    when {
                        // kind "companion" is checked before species, so a companion gets the dog
                        // emoji whatever its species.
                        fish.kind == "companion" -> "🐕"
                        fish.species == "dog" -> "🐕"
                        fish.species == "jelly" -> "🪼"
                        else -> "🐠"
                    },
                    fontSize = 22.sp,
                    modifier = Modifier.padding(end = 8.dp),
                )
                // Name first, then kind, then a generic word; kind is nullable, so both fallbacks
                // are needed.
                Text(fish.name.ifEmpty { fish.kind ?: "鱼" }, color = Dust2, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // The dismiss call runs in a coroutine whose failures runCatching discards, and
                // onBack is called at once without waiting for the result.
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

        // Null shows the loading row, an empty list shows the quiet-pool message, and anything
        // else shows one row per activity.
        val list = items.value
        if (list == null) item {
            // 加载中
            Text("· 加载动态中…", color = Dust3, fontSize = 12.sp, modifier = Modifier.padding(20.dp))
        } else if (list.isEmpty()) item {
            Text("这条鱼的池子没动静。再过 7 分钟再来看看。", color = Dust3, fontSize = 12.sp,
                modifier = Modifier.fillMaxWidth().padding(24.dp))
        } else {
            // Items are keyed by activity id; Compose requires these keys to be unique within the
            // list.
            items(list, key = { it.id }) { activity -> ActivityItem(activity, fish) }
        }

        item { Spacer(Modifier.height(40.dp)) }
    }
}

/** 动态日志的一条：时间、做了什么、备注。 */
@Composable
private fun ActivityItem(activity: PartnerActivity, fish: FishItem) {
    // The time column is a fixed 44 dp so activity texts line up; the note row is left out when
    // the note is blank.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        Text(fmtActivityTime(activity.startAtMs), color = Dust3, fontSize = 11.sp, modifier = Modifier.width(44.dp))
        Column(Modifier.weight(1f)) {
            Text(activity.activity, color = Dust2, fontSize = 13.sp)
            if (activity.note.isNotBlank()) Text(activity.note, color = Dust3, fontSize = 11.sp)
        }
    }
}

/**
 * Blocking network call, so callers here run it inside withContext(Dispatchers.IO).
 */
internal fun fetchActivities(token: String, fish: FishItem): List<PartnerActivity> = Api.partnerActivities(token, fish.id)

private fun dismissCompanion(token: String, fish: FishItem) = Api.dismissCompanion(token, fish.id)

/**
 * Formats hours and minutes in the device's default time zone; any failure gives an empty label.
 */
private fun fmtActivityTime(ms: Long): String = try {
    SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(ms))
} catch (_: Throwable) { "" }

/**
 * A paged diary with one page per calendar day. page indexes into days, which is ordered newest
 * first, so page 0 is the latest day. saving blocks navigation and deletes while a delete is
 * running.
 */
@Composable
private fun DiaryBookScreen(
    token: String, item: FishItem, onBack: () -> Unit, onDone: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    // Each pair is a day key and that day's memories, newest first; groupBy never makes an empty
    // group, so first() on a page is safe.
    val days = remember {
        mutableStateOf<List<Pair<String, List<PartnerMemory>>>>(emptyList())
    }
    // Kept in range by loadDiaryBook, which resets it to 0 when a reload leaves fewer days than
    // the current index.
    val page = remember { mutableStateOf(0) }
    val err = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val datePick = remember { mutableStateOf(false) }
    // Set before a delete starts and passed to deleteDiaryMemory along with the other holders.
    val saving = remember { mutableStateOf(false) }

    // Keyed on item.id so opening the diary for another fish loads its pages from scratch.
    LaunchedEffect(item.id) {
        loadDiaryBook(scope, loading, token, item, days, page, err)
    }

    // Fixed paper-style colors for this screen only, independent of the app theme.
    val ink = Color(0xFF4E342E)
    val faded = Color(0xFF8D6E63)
    val paper = Color(0xFFFFFCF2)

    Column(
        modifier = Modifier.fillMaxSize().statusBarsPadding()
            .navigationBarsPadding().imePadding().padding(horizontal = screenPadding().dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("‹ 返回") }
            Spacer(Modifier.weight(1f))
            // An empty name falls back to a generic label.
            Text(
                item.name.ifEmpty { "伙伴" },
                color = textMuted, fontSize = 12.sp,
            )
        }
        Row(
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                "日记本", color = accent, fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            // Shown 1-based: with 3 days and page 0 the counter reads 1 / 3.
            if (days.value.isNotEmpty()) {
                Text(
                    "第 ${page.value + 1} / ${days.value.size} 页",
                    color = textMuted, fontSize = 10.5.sp,
                    modifier = Modifier.padding(bottom = 3.dp),
                )
            }
        }
        Spacer(Modifier.height(4.dp))

        // Page navigation and date picker.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Moves to a higher index, which is an older day because days is sorted newest first;
            // disabled on the last page.
            TextButton(
                onClick = { page.value += 1 },
                enabled = !saving.value && page.value < days.value.size - 1,
            ) { Text("»") }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                TextButton(
                    onClick = { datePick.value = true },
                    enabled = !saving.value && days.value.isNotEmpty(),
                ) {
                    // Titled from the first memory of the current day; before any load, or when
                    // the index is out of range, a plain glyph is shown.
                    Text(
                        days.value.getOrNull(page.value)
                            ?.let { diaryDayTitle(it.second.first().createdAt) } ?: "▦"
                    )
                }
            }
            // Moves toward newer days; disabled on page 0.
            TextButton(
                onClick = { page.value -= 1 },
                enabled = !saving.value && page.value > 0,
            ) { Text("«") }
        }

        if (notice.value.isNotEmpty()) {
            Text(
                notice.value, color = textMuted, fontSize = 10.5.sp,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        Spacer(Modifier.height(6.dp))

        // The ruled page.
        Box(
            modifier = Modifier
                .weight(1f).fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(paper)
                .border(1.dp, Color(0x338B6B3E), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // Ruled lines every 28 dp plus a vertical margin line, drawn behind the scrolling
            // text.
            Canvas(// ruled lines + margin line
                modifier = Modifier.matchParentSize()
            ) {
                // y starts one step down, so there is no line on the top edge; with a 300 dp page,
                // lines fall at 28, 56 and so on up to 280 dp.
                val step = 28.dp.toPx()
                var y = step
                while (y < size.height) {
                    drawLine(
                        Color(0x14A0784A), Offset(0f, y), Offset(size.width, y), 1f
                    )
                    y += step
                }
                // The margin line sits at 30 dp; the text column below starts at 42 dp so it
                // clears it.
                drawLine(
                    Color(0x338B3A3A),
                    Offset(30.dp.toPx(), 0f),
                    Offset(30.dp.toPx(), size.height), 1f,
                )
            }
            // Scrolls inside the paper box while the lines stay fixed behind it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 42.dp, top = 14.dp, end = 16.dp, bottom = 12.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                if (err.value.isNotEmpty()) {
                    Text(
                        err.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                when {
                    // Loading is checked first, so the old pages are hidden during a reload even
                    // when days is not empty.
                    loading.value -> Text(
                        "翻着呢…", color = faded, fontSize = 13.sp,
                    )
                    days.value.isNotEmpty() -> {
                        // getOrNull covers a page index that is out of range before loadDiaryBook
                        // resets it.
                        val day = days.value.getOrNull(page.value)
                        if (day != null) {
                            val ms = day.second
                            Text(
                                diaryDayTitle(ms.first().createdAt),
                                color = Color(0xFF5D4037), fontSize = 19.sp,
                                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "${ms.size} 篇", color = faded, fontSize = 10.sp,
                            )
                            Spacer(Modifier.height(10.dp))
                            for (m in ms) {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // fmtMemoryTime returns month, day and time; takeLast(5) keeps
                                    // only the hour and minute part, since the date is already the
                                    // page title.
                                    Text(
                                        fmtMemoryTime(m.createdAt).takeLast(5),
                                        color = faded, fontSize = 10.5.sp,
                                        fontFamily = FontFamily.Serif,
                                        modifier = Modifier.width(42.dp),
                                    )
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(
                                            m.text, color = ink, fontSize = 14.sp,
                                            fontFamily = FontFamily.Serif, lineHeight = 22.sp,
                                        )
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            if (m.tags.isNotBlank()) {
                                                Text(
                                                    "〔${m.tags}〕", color = faded,
                                                    fontSize = 9.5.sp,
                                                )
                                                Spacer(Modifier.width(6.dp))
                                            }
                                            // Importance is clamped to 1..5 stars, so 0 shows one
                                            // star and 9 shows five.
                                            Text(
                                                "★".repeat(m.importance.coerceIn(1, 5)),
                                                color = Color(0xFFB07D3F), fontSize = 8.5.sp,
                                            )
                                        }
                                    }
                                    // Deletion sets saving at once, so the other delete buttons
                                    // and navigation disable before the coroutine starts.
                                    Text(
                                        "×",
                                        color = faded.copy(alpha = 0.7f),
                                        fontSize = 14.sp,
                                        modifier = Modifier
                                            .clickable(
                                                enabled = !saving.value,
                                                onClick = {
                                                    saving.value = true
                                                    scope.launch { deleteDiaryMemory(
                                                        token, item, m,
                                                        onDone, scope, loading, days, page,
                                                        err, notice, saving,
                                                    ) }
                                                },
                                            )
                                            .padding(horizontal = 6.dp, vertical = 2.dp),
                                    )
                                }
                                Box(
                                    Modifier.fillMaxWidth().height(0.5.dp)
                                        .background(Color(0x33A0784A))
                                )
                            }
                        }
                    }
                    else -> {
                        Text(
                            "这本日记还是空的。", color = faded,
                            fontSize = 15.sp, fontFamily = FontFamily.Serif,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "跟它多说说话，记忆会自己长出来。",
                            color = faded.copy(alpha = 0.8f), fontSize = 12.sp,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
    }

    // Jump-to-day picker.
    if (datePick.value) {
        AlertDialog(
            onDismissRequest = { datePick.value = false },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { datePick.value = false }) { Text("取消") }
            },
            title = { Text("翻到哪一天") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 380.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // One row per day in the same newest-first order as the pages, so a row's
                    // index is its page number; the current page is drawn in accent.
                    days.value.forEachIndexed { i, (_, ms) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    page.value = i
                                    datePick.value = false
                                }
                                .padding(horizontal = 4.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                diaryDayTitle(ms.first().createdAt),
                                color = if (i == page.value) accent else textMain,
                                fontSize = 13.sp, modifier = Modifier.weight(1f),
                            )
                            Text(
                                "${ms.size} 篇", color = textMuted, fontSize = 10.5.sp
                            )
                        }
                    }
                }
            },
        )
    }
}

// 日记本：拉取记忆，按日期分组成"一天一页"，最新的一天在前，页内按时间倒序。
internal fun loadDiaryBook(scope: CoroutineScope, loading: MutableState<Boolean>, token: String, fish: FishItem, days: MutableState<List<Pair<String, List<PartnerMemory>>>>, page: MutableState<Int>, err: MutableState<String>) {
    // loading stays true through every page fetch, so the diary shows its loading text until the
    // whole book is grouped.
    scope.launch {
        loading.value = true
        try {
            // 循环拉取，直到拿满总数、遇到空页或已拉 20 页
            val acc = mutableListOf<PartnerMemory>()
            // Worked case: if the server reports 45 and returns 20 per page, the loop fetches
            // pages 1, 2 and 3 and stops once it holds 45.
            var pageNo = 1; var total = 1
            // total starts at 1 so the first page is always fetched; after that it holds the total
            // the server reports. The 20-page cap stops the loop even if that total is never
            // reached.
            while (acc.size < total && pageNo <= 20) {
                val result = withContext(Dispatchers.IO) { loadDiaryPage(token, fish, pageNo) }
                total = result.first
                // An empty page ends the loop even when fewer memories than the reported total
                // have arrived.
                if (result.second.isEmpty()) break
                acc += result.second
                pageNo++
            }
            // Keys are zero-padded yyyy-MM-dd strings, so sorting them descending as text puts the
            // newest day first; a key that failed to format is an empty string and sorts last.
            days.value = acc.groupBy { diaryDayKey(it.createdAt) }
                .toList().sortedByDescending { it.first }
                .map { (day, list) -> day to list.sortedByDescending { it.createdAt } }
            // A reload after a delete can remove the last day, so an out-of-range page goes back
            // to the newest day.
            if (page.value >= days.value.size) page.value = 0
            err.value = ""
        } catch (e: Exception) { err.value = e.message ?: "日记本打不开" }
        // Runs after both success and caught failure, so the loading text clears either way.
        loading.value = false
    }
}

// 点开日记里的一条记忆：先标记忙碌，再在协程里打开这条记忆的详情。
private fun diaryRowClick(scope: CoroutineScope, busy: MutableState<Boolean>, token: String, fish: FishItem, memory: PartnerMemory, skipNextType: () -> Unit, letterText: MutableState<String?>, letterFading: MutableState<Boolean>, letterGoose: MutableState<Boolean>, letterGooseBreathe: MutableState<Boolean>, letterTyping: MutableState<Boolean>) {
    // busy is set before the coroutine is launched, so it is already true by the time the launched
    // block runs.
    busy.value = true
    scope.launch { skipNextType(); openLetter(token, fish, memory, letterText, letterFading, letterGoose, letterGooseBreathe, letterTyping, busy) }
}

// 打开一封"信"：信纸换成这条记忆的文字并开始打字，收起淡出和鹅，然后解除忙碌。
private fun openLetter(token: String, fish: FishItem, memory: PartnerMemory, letterText: MutableState<String?>, letterFading: MutableState<Boolean>, letterGoose: MutableState<Boolean>, letterGooseBreathe: MutableState<Boolean>, letterTyping: MutableState<Boolean>, busy: MutableState<Boolean>) {
    // Fade and both goose flags are cleared before the text is swapped and typing starts; busy is
    // released last.
    letterFading.value = false; letterGoose.value = false; letterGooseBreathe.value = false
    letterText.value = memory.text
    letterTyping.value = true
    busy.value = false
}

/**
 * Non-positive timestamps give an empty string without trying to format; other failures give an
 * empty string too.
 */
private fun fmtMemoryTime(ms: Long): String =
    if (ms <= 0) "" else runCatching { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ms)) }.getOrDefault("")

// 日记本的"一天"按日期切分，标题写上星期几；格式化失败时返回空串。
private fun diaryDayKey(ms: Long): String =
    runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ms)) }.getOrDefault("")
/**
 * Builds a page title from a timestamp: today and yesterday get words, other days get month and
 * day, each followed by the full weekday name in the Chinese locale.
 */
private fun diaryDayTitle(ms: Long): String = runCatching {
    val d = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    val day = d.format(Date(ms))
    val today = d.format(Date())
    // Yesterday is taken as exactly 86 400 000 ms before now, formatted as a date in the default
    // time zone.
    val yesterday = d.format(Date(System.currentTimeMillis() - 86_400_000L))
    val dateText = SimpleDateFormat("M月d日", Locale.CHINA).format(Date(ms))
    val week = SimpleDateFormat("EEEE", Locale.CHINA).format(Date(ms))
    // Compares formatted date strings, so any time on the same calendar day matches today.
    when (day) {
        today -> "今天 · $week"
        yesterday -> "昨天 · $week"
        else -> "$dateText · $week"
    }
}.getOrDefault("")
