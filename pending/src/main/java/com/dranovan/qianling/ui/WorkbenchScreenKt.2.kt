package com.dranovan.qianling.ui

import androidx.compose.runtime.MutableState
import com.dranovan.qianling.workbench.BrainRunner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Read and write helpers for the workbench screen's Compose state cells.
private fun readFlag5(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag6(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag8(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag9(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Internal, unlike most helpers here, so other files in the module can read the message list; this
 * file has no writer for it.
 */
internal fun readMessages11(state: MutableState<List<WbMsg>>): List<WbMsg> = state.value

private fun readText14(state: MutableState<String>): String = state.value

private fun readFlag17(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag18(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText20(state: MutableState<String>): String = state.value

/**
 * Internal for the same reason; this is the only count cell readable outside this file.
 */
internal fun readCount23(state: MutableState<Int>): Int = state.value
private fun writeCount24(state: MutableState<Int>, value: Int) { state.value = value }

private fun readCount26(state: MutableState<Int>): Int = state.value
private fun writeCount27(state: MutableState<Int>, value: Int) { state.value = value }

private fun readCount29(state: MutableState<Int>): Int = state.value
private fun writeCount30(state: MutableState<Int>, value: Int) { state.value = value }

private fun readCount32(state: MutableState<Int>): Int = state.value
private fun writeCount33(state: MutableState<Int>, value: Int) { state.value = value }

private fun readCount35(state: MutableState<Int>): Int = state.value
private fun writeCount36(state: MutableState<Int>, value: Int) { state.value = value }

private fun readCount38(state: MutableState<Int>): Int = state.value
private fun writeCount39(state: MutableState<Int>, value: Int) { state.value = value }

private fun readRatio41(state: MutableState<Double>): Double = state.value
private fun writeRatio42(state: MutableState<Double>, value: Double) { state.value = value }

private fun readRatio44(state: MutableState<Double?>): Double? = state.value

private fun readFlag47(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag48(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readText50(state: MutableState<String>): String = state.value

private fun readCount53(state: MutableState<Int>): Int = state.value
private fun writeCount54(state: MutableState<Int>, value: Int) { state.value = value }

// Shows a pending text, then queries the balance on the IO dispatcher and stores the result.
private fun refreshBalance(scope: CoroutineScope, balanceText: MutableState<String>, brain: BrainRunner) {
    scope.launch {
        // The pending text is set before the query starts, so it shows for the whole wait.
        writeText51(balanceText, "查询中…")
        // queryBalance runs on the IO dispatcher so the scope's thread is not blocked while it
        // waits. If it throws, the pending text stays shown and the exception goes to the scope.
        val t = withContext(Dispatchers.IO) { queryBalance(brain) }
        // After withContext returns, this write runs back in the scope's own context, not on the
        // IO pool.
        writeText51(balanceText, t)
    }
}
