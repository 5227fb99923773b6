/*
 * Builds the server settings screen as a lazy column of three items: a back row with a title, the
 * backend address card and the model server card. All state is created here from stored
 * preferences, remembered for the life of the screen and passed down as MutableState. The cards
 * then read and write it directly.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Prefs
import com.dranovan.qianling.ui.components.screenPadding

/** 「账号 · 服务器」：千灵服务器地址一张卡，模型服务器一张卡。 */
@Composable
fun ServerScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Coroutines launched by the test buttons belong to this composition and are cancelled when
    // the screen leaves it.
    val scope = rememberCoroutineScope()
    // remember has no keys, so each preference is read only on first composition. Later changes to
    // the stored values are not picked up while the screen stays shown.
    val apiBase = remember { mutableStateOf(Prefs.apiBase(ctx)) }
    val apiBusy = remember { mutableStateOf(false) }
    val apiMsg = remember { mutableStateOf("") }
    val modelBase = remember { mutableStateOf(Prefs.modelBase(ctx)) }
    // 存过的地址属于哪一家就选哪一家，否则是「自定义」
    val provider = remember { mutableStateOf((ModelProviders.firstOrNull { it.base.isNotEmpty() && it.base == modelBase.value } ?: ModelProviders.first { it.base.isEmpty() }).label) }
    val modelKey = remember { mutableStateOf(Prefs.modelKey(ctx)) }
    val modelName = remember { mutableStateOf(Prefs.modelName(ctx)) }
    val modelMsg = remember { mutableStateOf("") }
    val modelBusy = remember { mutableStateOf(false) }
    // A new card object is built on every recomposition, but it wraps the same remembered states,
    // so no input is lost.
    val modelCard = ModelServerCard(ctx, scope, provider, modelBase, modelName, modelMsg, modelKey, modelBusy)
    LazyColumn(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(horizontal = screenPadding().dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("← 返回") }
                Text("服务器", style = MaterialTheme.typography.titleLarge)
            }
        }
        item { ServerAddressItem(scope, apiBase, ctx, apiBusy, apiMsg) }
        // with supplies modelCard as the dispatch receiver, and the item's LazyItemScope supplies
        // the extension receiver that invoke needs.
        item { with(modelCard) { invoke() } }
    }
}
