/*
 * Renders one admin list row as a card for a post. It looks the post up by index in a shared
 * untyped list, then passes the coroutine scope, token and shared state holders on to PostCard.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.PostItem
import com.dranovan.qianling.data.User
import com.dranovan.qianling.ui.theme.QianlingCard
import kotlinx.coroutines.CoroutineScope

private class AdminPostRowContent(private val items: List<Any?>, private val coroutineScope: CoroutineScope, private val token: String, private val msg: MutableState<String>, private val users: MutableState<List<User>>, private val posts: MutableState<List<PostItem>>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
                                // The cast fails at runtime if the entry at i is not a PostItem,
                                // and i must lie within items.
                                val p = items[i] as PostItem
                                QianlingCard(Modifier.fillMaxWidth()) {
                                    PostCard(p, coroutineScope, token, msg, users, posts)
                                }
                            
    }
}
