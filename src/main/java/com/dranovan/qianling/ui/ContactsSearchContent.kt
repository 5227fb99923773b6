/*
 * Renders the add-friend search panel: a query field with a search button, then one row per found
 * user with an add-friend button. All state sits in MutableState holders owned by the caller, so
 * recomposition follows their changes; the work runs in coroutines on the given scope through
 * searchUsersTask and addFriendTask, which receive those same holders.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.data.ContactUser
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.components.QField
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 添加好友：搜索行、结果列表和加好友按钮。 */
@Composable
internal fun ContactsSearchContent(
    scope: CoroutineScope,
    token: String,
    searchQ: MutableState<String>,
    searchBusy: MutableState<Boolean>,
    results: MutableState<List<ContactUser>>,
    msg: MutableState<String>,
    refresh: MutableState<Int>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the field whatever width the spacer and button leave.
        QField(
            searchQ.value, { searchQ.value = it },
            placeholder = "用户名 / UID / 昵称",
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(6.dp))
        // A blank or whitespace-only query returns early, launching nothing and leaving searchBusy
        // unchanged. Setting searchBusy first disables the button before the coroutine starts, so
        // repeated taps cannot launch overlapping searches.
        TextButton(
            onClick = {
                if (searchQ.value.isBlank()) return@TextButton
                searchBusy.value = true
                scope.launch { searchUsersTask(token, searchQ, results, msg, searchBusy) }
            },
            enabled = !searchBusy.value,
        ) { SearchBusyLabel(searchBusy) }
    }
    // An empty result list draws nothing below the search row; each row, including the first, gets
    // a spacer above it.
    results.value.forEach { u ->
        Spacer(Modifier.height(6.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AvatarImage(u.avatar, size = 32.dp)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(u.displayName, style = MaterialTheme.typography.bodyMedium)
                Text("@${u.username}", color = textMuted, style = MaterialTheme.typography.bodySmall)
            }
            // Rows whose user is already a friend stay disabled, so the add action cannot be sent
            // for them.
            TextButton(
                onClick = { scope.launch { addFriendTask(token, u, msg, results, refresh) } },
                enabled = !u.friend,
            ) {
                Text(
                    if (u.friend) "已是好友" else "加好友",
                    color = if (u.friend) textMuted else accent,
                )
            }
        }
    }
}
