/*
 * Shows the game at items[index] as a card; clicking the card stores that game in chooseGame.
 */
package com.dranovan.qianling.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun LazyItemScope.GameHallItemBody(
    items: List<HallGame>,
    index: Int,
    chooseGame: MutableState<HallGame?>,
) {
    val game = items[index]
    // Keyed on game, so the click lambda is rebuilt only when this row's game changes.
    val onGameClick = remember(game) {
        {
            chooseGame.value = game
        }
    }
    GameCard(game, onGameClick)
}
