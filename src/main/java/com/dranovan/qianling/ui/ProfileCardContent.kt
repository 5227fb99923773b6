package com.dranovan.qianling.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.User
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.theme.textMuted

private class ProfileCardContent(
    private val picker: ManagedActivityResultLauncher<String, Uri>,
    private val busy: MutableState<Boolean>,
    private val avatarZoom: MutableState<Boolean>,
    private val me: MutableState<User>,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // 头像本体 → 大图预览
      Box(
          Modifier
              .size(84.dp)
              .clickable(enabled = !busy.value) { avatarZoom.value = true },
          contentAlignment = Alignment.Center,
      ) {
        // The enclosing Box is also 84.dp, so the clickable area matches the drawn avatar exactly.
        AvatarImage(me.value.avatar, 84.dp, fallback = "🐡")
      }
      Spacer(Modifier.height(8.dp))
      TextButton(onClick = { picker.launch("image/*") }, enabled = !busy.value) {
        Text("上传头像")
      }
      // A uid of 0 prints as "000" rather than "0". For example, user "ann" with uid 0 shows "@ann
      // · UID 000", and with uid 42 shows "@ann · UID 42".
      Text(
          "@${me.value.username} · UID ${if (me.value.uid == 0) "000" else me.value.uid}",
          color = textMuted,
          style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}
