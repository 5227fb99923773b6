/*
 * Offers the delete action as a lazy-list item. Clicking deletes nothing; it only sets the
 * confirmDelete flag.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// 删除按钮 item：点击后打开删除确认。
internal class PartnerProfileDeleteItem(
    private val busy: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The button is disabled for as long as busy holds true, so no confirmation can be
        // requested then.
        TextButton(onClick = { confirmDelete.value = true }, enabled = !busy.value) { Text("删除这条鱼") }
    }
}
