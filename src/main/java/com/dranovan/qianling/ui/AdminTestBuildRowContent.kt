/*
 * Renders one admin list row as a card for a test build. It takes the build from a shared untyped
 * list by index and passes the install progress and message state holders down to the card
 * content.
 */
package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.TestBuild
import com.dranovan.qianling.ui.theme.QianlingCard
import kotlinx.coroutines.CoroutineScope

private class AdminTestBuildRowContent(private val items: List<Any?>, private val coroutineScope: CoroutineScope, private val context: Context, private val token: String, private val installingCode: MutableState<Int>, private val installPct: MutableState<Int>, private val msg: MutableState<String>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
                                // Fails at runtime if the entry at i is not a TestBuild.
                                val b = items[i] as TestBuild
                                QianlingCard(Modifier.fillMaxWidth()) {
                                    // TestBuildCardContent returns a function, which is called
                                    // here at once with the card content's receiver.
                                    TestBuildCardContent(b, coroutineScope, context, token, installingCode, installPct, msg)(this)
                                }
                            
    }
}
