/*
 * Renders one user's card inside a caller's column: a text block with display name, handle, role
 * and mute badge, then a row of three action buttons. Each button passes the same scope, token,
 * user and the shared msg, users and posts states to an adminScreen action, so results come back
 * through those states and not through return values.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dranovan.qianling.data.PostItem
import com.dranovan.qianling.data.User
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted

import kotlinx.coroutines.CoroutineScope

// Card body for one user in the admin list: name, role, mute state and the action buttons.
@Composable
internal fun ColumnScope.AdminUserCardContent(
    user: User,
    muted: Boolean,
    scope: CoroutineScope,
    token: String,
    msg: MutableState<String>,
    users: MutableState<List<User>>,
    posts: MutableState<List<PostItem>>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column the row's remaining width.
        Column(modifier = Modifier.weight(1f)) {
            // Falls back to the username when the nickname is empty; for example, nickname "" and
            // username "li" shows "li".
            Text(if (user.nickname.isNotEmpty()) user.nickname else user.username, style = MaterialTheme.typography.titleSmall)
            // The match is exact: role "admin" with username "li" gives "@li · 管理员", and any other
            // role gives just "@li".
            val sub = "@${user.username}" + if (user.role == "admin") " · 管理员" else ""
            Text(sub, style = MaterialTheme.typography.bodySmall, color = textMuted)
            if (muted) Text("禁言中", style = MaterialTheme.typography.labelSmall, color = accent)
        }
    }
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // The label reads "禁言" whether or not the user is muted; only the badge above reflects the
        // muted flag.
        TextButton(onClick = { adminScreenToggleMute(scope, token, user, msg, users, posts) }, content = { Text("禁言") })
        TextButton(onClick = {
            adminScreenSetPassword(scope, token, user, msg, users, posts)
        }, content = { Text("设密码") })
        TextButton(onClick = {
            adminScreenDeleteUser(scope, token, user, msg, users, posts)
        }, content = { Text("删除") })
    }
}
