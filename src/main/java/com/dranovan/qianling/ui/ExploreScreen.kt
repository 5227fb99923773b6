/*
 * Builds the explore page and a few drawing and formatting helpers. ExploreScreen keeps the online
 * count and stats in local state, refreshed by a loop that runs every 30 seconds while the
 * composable stays in composition with the same token. The saved home city is read once from
 * shared preferences into the address state, and each change to that state restarts the weather
 * lookup. The address, province, step and dialog flags are the same state objects handed to the
 * CityPickerContent, so the picker and the screen read and write one shared set. MiniStat,
 * NavTile, crowdLabel and fmtToken take plain values and keep no state of their own.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Cities
import com.dranovan.qianling.data.ExploreStats
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.components.AppPage
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.screenPadding
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 探索页：在线/鱼塘/今日 token、公告、天气（家乡城市）、社区/大厅/反馈入口和游戏大厅。
 * [onOpen] gets "community", "hall", "feedback" or "games"; HomeScreen opens that page.
 */
@Composable
fun ExploreScreen(token: String, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    var online by remember { mutableStateOf(0) }
    var stats by remember { mutableStateOf<ExploreStats?>(null) }
    val weather = remember { mutableStateOf<Triple<String, Int, String>?>(null) }
    val weatherErr = remember { mutableStateOf("") }
    // The home city the picker saved (home_prov / home_city in profile_prefs) is read back here.
    val prefs = remember { ctx.getSharedPreferences("profile_prefs", 0) }
    val addrStep = remember { mutableStateOf(0) }
    // The stored province is loaded on its own so the dialog title can show it when the step is
    // not 0.
    val addrProv = remember { mutableStateOf(prefs.getString("home_prov", "") ?: "") }
    val address = remember {
        val city = prefs.getString("home_city", "") ?: ""
        // The address is "province · city", for example "浙江" and "杭州" give "浙江 · 杭州"; with no
        // saved city it stays empty even if a province was stored.
        mutableStateOf(if (city.isEmpty()) "" else addrProv.value + " · " + city)
    }
    val addrPicker = remember { mutableStateOf(false) }
    // Remembered without keys, so one picker instance keeps the same four state objects for the
    // life of this composition.
    val picker = remember { CityPickerContent(ctx, addrStep, addrProv, address, addrPicker) }

    // Presence ping and stats while the page is shown.
    LaunchedEffect(token) {
        while (true) {
            // Each call has its own runCatching, so a failed presence ping still lets the stats
            // load, and a failure keeps the last shown value.
            runCatching { withContext(Dispatchers.IO) { loadPresenceOnce(token) } }.onSuccess { online = it }
            runCatching { withContext(Dispatchers.IO) { loadStatsOnce(token) } }.onSuccess { stats = it }
            // delay can be cancelled, so the loop stops when the effect is cancelled on leaving
            // composition or on a new token.
            delay(30_000)
        }
    }
    // The weather follows the picked city ("省 · 市"); without one there is nothing to ask for.
    LaunchedEffect(address.value) {
        // Clearing both first keeps the old city's weather or error from showing while the new one
        // loads.
        weather.value = null; weatherErr.value = ""
        // Only the part after the last separator is looked up, so "浙江 · 杭州" asks for "杭州"; an
        // address without the separator yields an empty name.
        val wid = Cities.weatherIdOf(ctx, address.value.substringAfterLast(" · ", ""))
        if (wid == null) { weatherErr.value = "没选城市"; return@LaunchedEffect }
        runCatching { withContext(Dispatchers.IO) { fetchWeather(token, wid) } }
            .onSuccess { weather.value = it }.onFailure { weatherErr.value = it.message ?: "天气暂时拿不到" }
    }

    AppPage(showBottomNav = true) {
        Column(Modifier.fillMaxSize().padding(horizontal = screenPadding().dp)) {
            Text("探索", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(vertical = 12.dp))
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                item { ExploreHomeItemContent(online, stats) }
                item(content = ExploreScreenSlots.announcementCard)
                item {
                    // Resetting the step to 0 makes the dialog open on the province list, whose
                    // title is "选省份".
                    QianlingCard(Modifier.fillMaxWidth().clickable { addrStep.value = 0; addrPicker.value = true }) {
                        WeatherContent(weather, weatherErr)
                        QHint(if (address.value.isEmpty()) "点这里选城市" else "📍 ${address.value} · 点这里换城市")
                    }
                }
                item { NavTilesItem({ onOpen("community") }, { onOpen("hall") }, { onOpen("feedback") }) }
                item { GamesCardItem { onOpen("games") } }
                item { with(SectionSpacer) { invoke() } }
            }
        }
    }

    if (addrPicker.value) {
        // There is no confirm button; both the dismiss request and the cancel button close the
        // dialog and reset the step to 0.
        AlertDialog(
            onDismissRequest = { addrPicker.value = false; addrStep.value = 0 },
            confirmButton = {},
            dismissButton = {
                TextButton({ addrPicker.value = false; addrStep.value = 0 },
                    content = ExploreScreenSlots.cancelLabel)
            },
            title = { Text(if (addrStep.value == 0) "选省份" else addrProv.value) },
            text = { picker() },
        )
    }
}

/** The announcement card; it asks for the announcement with the saved token. */
@Composable
internal fun ExploreScreenAnnouncementCard() {
    val ctx = LocalContext.current
    val announcement = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        // Without a saved token the effect ends and the card keeps its empty text; the Unit key
        // means the fetch runs once per entry into composition.
        val t = Prefs.token(ctx) ?: return@LaunchedEffect
        runCatching { withContext(Dispatchers.IO) { fetchAnnouncement(t) } }.onSuccess { announcement.value = it }
    }
    QianlingCard(Modifier.fillMaxWidth()) { AnnouncementContent(announcement) }
}

/** One figure of the stats row: the value large, its label small under it. */
@Composable
fun MiniStat(label: String, value: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(label, color = textMuted, style = MaterialTheme.typography.labelSmall)
    }
}

/** How full the pond is, from the server's online count. */
fun crowdLabel(online: Int): String = when {
    // Zero and negative counts read as empty; 9 gives "清静", 10 gives "热闹", 49 gives "热闹" and 50
    // gives "爆满".
    online <= 0 -> "空荡"
    online < 10 -> "清静"
    online < 50 -> "热闹"
    else -> "爆满"
}

/** Token count in short form: 950, 12.3k, 4.5M. */
fun fmtToken(n: Long): String = when {
    n < 1_000 -> "$n"
    // Exactly 1_000 already takes this branch and prints "1.0k"; 12_345 divides to 12.345 and
    // prints "12.3k".
    n < 1_000_000 -> String.format("%.1fk", n / 1_000.0)
    else -> String.format("%.1fM", n / 1_000_000.0)
}

/** Nav tile of the explore page: title over a muted sub line; a tap opens its page. */
@Composable
fun NavTile(title: String, sub: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The click is added after the caller's modifier, so any size or padding passed in also sets
    // the tap area.
    QianlingCard(modifier.clickable(onClick = onClick)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(sub, color = textMuted, style = MaterialTheme.typography.bodySmall)
    }
}

// Cards that ExploreScreenSlots names; no other line
// of the app says what they show, so they draw nothing.
@Composable internal fun ExploreScreenItemCard() {}
@Composable internal fun ExploreScreenTopicCard() {}
@Composable internal fun ExploreScreenMyTopicCard() {}
@Composable internal fun ExploreScreenGuideCard() {}
@Composable internal fun ExploreScreenActionCard() {}
@Composable internal fun ExploreScreenFeatureCard() {}
@Composable internal fun ExploreTopicDialog() {}
@Composable internal fun ExploreScreenVerificationCard() {}
@Composable internal fun ExploreScreenRecentTopicCard() {}
