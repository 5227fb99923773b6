/*
 * Wraps the basic-info card in a full-width QianlingCard as one lazy-list item, passing the name
 * and intro states through unchanged.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.dranovan.qianling.ui.theme.QianlingCard

// 基础信息（名字 / 介绍）卡 item。
internal class PartnerProfileBasicItem(
    private val name: MutableState<String>,
    private val intro: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The content lambda's receiver, this, is passed as the card's unused scope argument. A
        // new card object is built per recomposition and holds only the state references.
        QianlingCard(modifier = Modifier.fillMaxWidth(), content = { PartnerProfileBasicCard(name, intro)(this) })
    }
}
