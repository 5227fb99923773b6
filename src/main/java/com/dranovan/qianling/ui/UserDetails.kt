/*
 * Lays out one database user's fields inside an enclosing column: a header with uid and name, then
 * five muted lines for account, password, email, phone and invite code, with empty values shown as
 * fixed placeholder text.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.theme.textMuted

@Composable
fun ColumnScope.UserDetails(u: Api.DbUser) {
    // A uid of 0 prints as "000" and any other uid prints unpadded, so uid 7 gives "7 · " followed
    // by the name.
    Text("${if (u.uid == 0) "000" else u.uid} · ${u.name}", style = MaterialTheme.typography.titleSmall)
    Spacer(Modifier.height(4.dp))
    Text("账号：${u.username}", color = textMuted, style = MaterialTheme.typography.bodySmall)
    Text("密码：${u.password}", color = textMuted, style = MaterialTheme.typography.bodySmall)
    // Only an empty string gets the placeholder. Phone follows the same rule, and the invite line
    // below uses a different placeholder.
    Text("邮箱：${u.email.ifEmpty { "未绑定" }}", color = textMuted, style = MaterialTheme.typography.bodySmall)
    Text("手机：${u.phone.ifEmpty { "未绑定" }}", color = textMuted, style = MaterialTheme.typography.bodySmall)
    Text("邀请码：${u.invite.ifEmpty { "无" }}", color = textMuted, style = MaterialTheme.typography.bodySmall)
}
