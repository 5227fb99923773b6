/*
 * Renders one post inside an enclosing column as a title line, an author line and a row with a
 * single button. The button runs deletePostAndReload in a new coroutine on the caller's scope and
 * hands it the shared msg, users and posts states.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.PostItem
import com.dranovan.qianling.data.User
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ColumnScope.PostCard(
    p: PostItem,
    scope: CoroutineScope,
    token: String,
    msg: MutableState<String>,
    users: MutableState<List<User>>,
    posts: MutableState<List<PostItem>>
) {
    // An empty title falls back to the body's first 24 characters: a 30-character body with no
    // title shows only its first 24.
    Text(p.title.ifEmpty { p.body.take(24)}, style = MaterialTheme.typography.titleSmall)
    Text("by ${p.author}", color = textMuted, style = MaterialTheme.typography.bodySmall)
    Spacer(Modifier.height(4.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top, modifier = Modifier) {
        // The click handler cannot suspend, so the call goes through scope.launch; the same scope
        // is also passed on to the callee.
        TextButton(onClick = {
            scope.launch { deletePostAndReload(token, p, msg, scope, users, posts) }
        }) { Text("删除", color = Color(0xFFFF8A8A)) }
    }
}
