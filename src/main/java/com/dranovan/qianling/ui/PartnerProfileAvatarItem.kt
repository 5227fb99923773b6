/*
 * Shows a tappable card row for a partner's avatar, where tapping anywhere on the row opens the
 * image-only system photo picker through the injected launcher. The image, hint text and clear
 * button all read the shared avatarState string, and a blank value means no avatar. Nothing here
 * writes the picked Uri into that state; only the clear button changes it.
 */
package com.dranovan.qianling.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.ui.components.AvatarImage
import com.dranovan.qianling.ui.theme.QianlingCard
import com.dranovan.qianling.ui.theme.textMuted

internal class PartnerProfileAvatarItem(
  private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
  private val avatarState: MutableState<String>,
) {
  @Composable
  fun LazyItemScope.Render() {
    QianlingCard(modifier = Modifier.fillMaxWidth()) {
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .padding(16.dp)
          .clickable {
            // ImageOnly limits the picker to images, and the chosen Uri arrives in the launcher's
            // own result callback, not here.
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
          },
        verticalAlignment = Alignment.CenterVertically,
      ) {
        AvatarImage(
          avatar = avatarState.value,
          size = 64.dp,
          fallback = "🐟",
        )
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the text column the leftover width, which keeps the clear button at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
          Text("头像", style = MaterialTheme.typography.titleSmall)
          Text(
            if (avatarState.value.isBlank()) "点这里从相册挑一张" else "点这里换一张",
            color = textMuted,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        // Setting the state to empty recomposes the card back to the fish fallback and the
        // first-pick hint.
        if (avatarState.value.isNotBlank()) {
          TextButton(onClick = { avatarState.value = "" }) { Text("清空头像") }
        }
      }
    }
  }
}
