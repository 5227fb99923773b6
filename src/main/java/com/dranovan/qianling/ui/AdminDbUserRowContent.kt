/*
 * Renders one admin list row as a card of a database user's details, taking the entry from a
 * shared untyped list at the index the lazy list supplies.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.theme.QianlingCard

private class AdminDbUserRowContent(private val items: List<Any?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
                                // Throws if the entry at i is not an Api.DbUser.
                                val u = items[i] as Api.DbUser
                                QianlingCard(Modifier.fillMaxWidth()) {
                                    UserDetails(u)
                                }
                            
    }
}
