package com.dranovan.qianling.ui

import android.content.Context
import com.dranovan.qianling.workbench.WorkbenchTools

private const val MAX_ROUNDS = 15

private fun buildDisplay(msgs: List<WbMsg>): List<WbItem> {
    val out = mutableListOf<WbItem>()
    val pending = mutableListOf<WbMsg>()
    // Consecutive think/tool messages collapse into one Process item in their original order.
    fun flush() { if (pending.isNotEmpty()) { out.add(WbItem.Process(pending.toList())); pending.clear() } }
    for (m in msgs) {
        if (m.kind == "think" || m.kind == "tool") pending.add(m) else { flush(); out.add(WbItem.One(m)) }
    }
    flush()
    return out
}

private fun usageTokens(u: org.json.JSONObject?): Int {
    if (u == null) return 0
    val t = u.optInt("total_tokens", 0)
    // A missing or zero total_tokens falls back to prompt plus completion; a null object counts as
    // 0.
    return if (t > 0) t else u.optInt("prompt_tokens", 0) + u.optInt("completion_tokens", 0)
}

/**
 * A fixed locale keeps '.' as the decimal point, e.g. 1530 gives "1.5k".
 */
private fun fmtTokens(n: Int): String =
    if (n >= 1000) String.format(java.util.Locale.CHINA, "%.1fk", n / 1000.0) else n.toString()

/** 是否当前是峰时（本地时区）。 */
private fun isPeakNow(): Boolean {
    val c = java.util.Calendar.getInstance()
    val day = c.get(java.util.Calendar.DAY_OF_WEEK)
    if (day == java.util.Calendar.SUNDAY || day == java.util.Calendar.SATURDAY) return false
    val h = c.get(java.util.Calendar.HOUR_OF_DAY)
    // Upper bounds are exclusive, so 12:00 and 18:00 already count as off-peak.
    return (h in 9 until 12) || (h in 14 until 18)
}

/** 距下一次切峰/平所用分钟 + 切换的目标标签。 */
private fun minutesToSwitch(): Pair<Int, String> {
    val c = java.util.Calendar.getInstance()
    val day = c.get(java.util.Calendar.DAY_OF_WEEK)
    val isWe = day == java.util.Calendar.SUNDAY || day == java.util.Calendar.SATURDAY
    val m = c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE)
    // Minutes are counted from today's midnight: peak windows are 540–720 and 840–1080. 1980 is
    // 09:00 tomorrow, e.g. at 20:00 (m=1200) it returns 780 minutes to 峰时.
    if (isPeakNow()) return (if (m < 720) 720 else 1080 - 0) - m to "谷时"
    if (isWe) return (1980 - m) to "峰时"
    if (m < 540) return 540 - m to "峰时"
    // Between 12:00 and 14:00 the next peak starts at 14:00 (840).
    if (m < 840) return 840 - m to "峰时"
    return (1980 - m) to "峰时"
}

private fun fmtYuan(v: Double): String = String.format(java.util.Locale.CHINA, "%.4f", v)

/** 流式输出：把累计文字写回/追加到一条 kind=stream 的消息。 */
internal fun updateStream(cur: List<WbMsg>, text: String): List<WbMsg> {
    val l = cur.toMutableList()
    val i = l.lastOrNull()
    // The text is cumulative, so the last stream message is replaced rather than appended. The
    // input list is left unchanged.
    if (i != null && i.kind == "stream") l[l.size - 1] = i.copy(text = text)
    else l.add(WbMsg(false, text, kind = "stream"))
    return l
}

private fun buildSystemPrompt(ctx: Context): String {
    val mem = WorkbenchTools.memoryTop(ctx, 8)
    val sb = StringBuilder(
        "你是千灵 App 里的工作台助手，能真的动手做事：读写文件、在 Linux 环境跑命令、查网页、发消息、管插件、设提醒。\n" +
        "规则：\n" +
        "1. 用户要你做事就直接做，别只说「我可以帮你」。能一次做完就一次做完。\n" +
        "2. 多步任务自己分步做：先看目录/读文件/查资料，再动手，最后用工具验证结果；最多可以连续用 " + MAX_ROUNDS + " 轮工具。探索一次就够了，别反复摸同一个目录。\n" +
        "3. 工具失败先看原因再换方法（比如路径不对先 list_dir）；同一个方法连续失败两次就停下来，把原因告诉用户。\n" +
        "4. 写完文件要用 read_file 读一遍确认；说「做好了」之前先确认结果。\n" +
        "5. 文件路径：手机存储用 /sdcard/...；本地运行环境里用 /root/...；插件目录 /opt/brain/plugins；数据目录 /opt/brain/data。\n" +
        "6. 不确定的事先查（web_search / web_fetch / 读文件），不要编造结果。\n" +
        "7. 用户交代的重要偏好、决定，用 memory_write 记下来；做决定前可以先 memory_search 查一查。\n" +
        "8. 用中文回答，简短、结论先行；最后用一两句话告诉用户做了什么、结果怎样。\n" +
        "9. 截屏、点击屏幕这类操作现在还没接（要额外授权），不要假装能做。\n" +
        "10. 写插件用 install_plugin：name 以 .mjs 结尾，code 是完整 JS（export function apply(ctx, config) {...}，可选 export const inject / meta）。meta 里可以带 ui 数组，插件管理器就会自动生成可视化设置面板：{kind:'group',label,desc} / {kind:'switch',key,label,default:true} / {kind:'text',key,label,default} / {kind:'textarea',key,label,default} / {kind:'number',key,label,default} / {kind:'select',key,label,options:[['值','显示名']],default} / {kind:'slider',key,label,min,max,default}。写完告诉用户下次执行时生效。不要只列目录不写代码。\n" +
        "11. 用户说「好」「继续」「对」时，接着上一步往下做，不要重新探索已经看过的目录。\n"
    )
    // Memory is added only when non-blank.
    if (mem.isNotBlank()) sb.append("\n你记得的事：\n").append(mem).append('\n')
    return sb.toString()
}
