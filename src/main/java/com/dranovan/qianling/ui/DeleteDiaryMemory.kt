package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.data.FishItem
import com.dranovan.qianling.data.PartnerMemory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Deletes the entry off the main thread; on success the diary page is reloaded,
// on failure the reason is shown in the note. The busy flag is cleared either way.
internal suspend fun deleteDiaryMemory(
  token: String,
  fish: FishItem,
  memory: PartnerMemory,
  onChanged: () -> Unit,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  days: MutableState<List<Pair<String, List<PartnerMemory>>>>,
  page: MutableState<Int>,
  err: MutableState<String>,
  note: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  // Any exception from the delete ends up in the failure branch. A null message leaves the note
  // with only its prefix.
  runCatching { withContext(Dispatchers.IO) { Api.deletePartnerMemory(token, fish.id, memory.id) } }
    .onSuccess {
      // The list is reloaded rather than edited in place. onChanged runs only after a successful
      // delete.
      loadDiaryBook(scope, loading, token, fish, days, page, err)
      onChanged()
    }.onFailure { note.value = "删不掉：" + (it.message ?: "") }
  busy.value = false
}
