/*
 * Fetches the account balance from BrainRunner and formats it as a yuan string, or as an error
 * text if the call throws.
 */
package com.dranovan.qianling.ui

import com.dranovan.qianling.workbench.BrainRunner
import java.util.Locale

internal class RefreshBalance(private val brain: BrainRunner) {
    suspend operator fun invoke(): String = runCatching { brain.balance() }.fold({ r ->
    val total = r.optDouble("total_balance", 0.0)
    val granted = r.optDouble("granted_balance", 0.0)
    val toppedUp = r.optDouble("topped_up_balance", 0.0)
    var s = "¥%.2f".format(Locale.CHINA, total)
    // The split is added only when the granted balance is positive: total 10, topped-up 7 and
    // granted 3 give "¥10.00（充值 ¥7.00 · 赠送 ¥3.00）".
    if (granted > 0) s += "（充值 ¥%.2f · 赠送 ¥%.2f）".format(Locale.CHINA, toppedUp, granted)
    s
}, { "查不到：${it.message ?: "?"}" })
}
