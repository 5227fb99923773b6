/*
 * Lays out the search input and its button in one row of a lazy list. Typing writes straight into
 * the keyword state. Pressing the button passes that state, the searching flag, message, store and
 * result list to doSearch along with the given coroutine scope. The button's content follows the
 * searching flag.
 */
package com.dranovan.qianling.music

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.SearchRow(
    scope: CoroutineScope,
    store: MusicStore,
    keyword: MutableState<String>,
    searching: MutableState<Boolean>,
    message: MutableState<String>,
    results: MutableState<List<MusicApi.Song>>,
) = Row(verticalAlignment = Alignment.CenterVertically) {
    // weight(1f) gives the field all width left after the spacer and button, so the button keeps
    // its natural size.
    OutlinedTextField(
        value = keyword.value,
        onValueChange = { keyword.value = it },
        modifier = Modifier.weight(1f),
        placeholder = { Text("歌曲 / 歌手") },
        singleLine = true,
    )
    Spacer(Modifier.width(8.dp))
    // Disabled while searching is true, so this button cannot start a second search until the flag
    // is cleared.
    Button(onClick = { doSearch(scope, keyword, searching, message, store, results) }, enabled = !searching.value) { SearchButtonContent(searching) }
}
