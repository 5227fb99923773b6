/*
 * Lazy-list item showing the no-friends hint through the shared QHint component, pointing the user
 * to search and add someone.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.dranovan.qianling.ui.components.QHint

@Composable
private fun LazyItemScope.ContactsEmptyHint() {
    QHint(text = "还没有好友，先搜一个加上吧")
}
