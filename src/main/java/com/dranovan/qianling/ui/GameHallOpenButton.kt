/*
 * Draws a button that opens a chosen game anyway. Tapping it clears chooseGame, then passes the
 * context, the dl and pendingQuery states, the handler, the game and true to openGame.
 */
package com.dranovan.qianling.ui

import android.content.Context
import android.os.Handler

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dranovan.qianling.game.GameState

@Composable
private fun GameHallOpenButton(
    context: Context,
    handler: Handler,
    game: HallGame,
    chooseGame: MutableState<HallGame?>,
    dl: MutableState<GameState?>,
    pendingQuery: MutableState<String>,
) {
    // Keys omit the states, so the lambda keeps those from the first composition with this
    // context, handler and game.
    val onOpen = remember(context, handler, game) {
        {
            // The selection is reset first, so chooseGame is already null while openGame runs.
            chooseGame.value = null
            openGame(
                context,
                dl,
                pendingQuery,
                handler,
                game,
                true,
            )
        }
    }
    TextButton(
        onClick = onOpen,
        content = {
            Text("仍要打开")
        },
    )
}
