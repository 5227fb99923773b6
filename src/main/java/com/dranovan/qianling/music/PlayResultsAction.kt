/*
 * Wraps one result position as a no-argument callback that plays the search results from there.
 */
package com.dranovan.qianling.music

import androidx.compose.runtime.MutableState

internal class PlayResultsAction(private val index: Int, private val results: MutableState<List<MusicApi.Song>>, private val controller: MusicController, private val message: MutableState<String>) : () -> Unit {
    /**
     * Reads results.value only when invoked, so it plays the latest list rather than the one
     * present when the action was built.
     */
    override fun invoke() = playResults(controller, message, results.value, index)
}
