package com.dranovan.qianling.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.ChatGroup
import com.dranovan.qianling.data.ContactUser
import com.dranovan.qianling.data.FriendRequest
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.panelHigh
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches contacts, friend requests and groups; the loaded flag is set whether or not the fetch succeeds.
private suspend fun reload(
    token: String,
    contactUsers: MutableState<List<ContactUser>>,
    requests: MutableState<List<FriendRequest>>,
    groups: MutableState<List<ChatGroup>>,
    status: MutableState<String>,
    loaded: MutableState<Boolean>,
) {
    try {
        val state = withContext(Dispatchers.IO) { Api.contacts(token) }
        val fetchedGroups = withContext(Dispatchers.IO) { Api.groups(token) }
        // Lists are assigned only after both calls return, so a failure in either fetch leaves
        // every previous list unchanged.
        contactUsers.value = state.first
        requests.value = state.second
        groups.value = fetchedGroups
        // A successful load clears any earlier error message.
        status.value = ""
    } catch (e: Exception) {
        // Exceptions without a message still show a readable error.
        status.value = e.message ?: "通讯录加载失败"
    } finally {
        // Runs on success and failure alike, so the loaded flag is always set.
        loaded.value = true
    }
}

@Composable
private fun SwitchChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) accent.copy(alpha = 0.18f) else panelHigh)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            text = label,
            color = if (selected) accent else textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
