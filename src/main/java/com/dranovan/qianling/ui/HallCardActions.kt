/*
 * Renders the one action button on a hall card: with the report form open it submits a report,
 * otherwise it sends a friend request or toggles a like. Network calls run on the IO dispatcher in
 * the caller's scope, and results return only through the setter callbacks, so the caller owns all
 * state.
 */
package com.dranovan.qianling.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.dranovan.qianling.data.Api
import com.dranovan.qianling.ui.theme.accent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun HallCardActions(
    scope: CoroutineScope,
    token: String,
    reportOpen: Boolean,
    setReportOpen: (Boolean) -> Unit,
    cardId: String,
    reportText: String,
    setReportText: (String) -> Unit,
    setCardMsg: (String) -> Unit,
    card: Api.UserCard?,
    setCard: (Api.UserCard?) -> Unit,
) {
    if (reportOpen) {
        TextButton({
            // Captures the id at click time for the coroutine.
            val id = cardId
            // The form closes before the request finishes, so on failure only the message shows
            // the error.
            setReportOpen(false)
            scope.launch {
                try {
                    withContext(Dispatchers.IO) { Api.reportUser(token, id, reportText.trim()) }
                    setCardMsg("已经举报了")
                    // Cleared only on success, so a failed report keeps the typed text.
                    setReportText("")
                } catch (e: Exception) {
                    setCardMsg(e.message ?: "举报失败")
                }
            }
        }) { Text("提交") }
    } else {
        if (card != null) {
            TextButton({
                val c = card
                scope.launch {
                    try {
                        // Non-friends get a friend request; friends toggle a like instead
                        if (!c.friend) {
                            withContext(Dispatchers.IO) { Api.requestFriend(token, c.username) }
                            setCardMsg("好友申请发出去了")
                        } else {
                            val liked = withContext(Dispatchers.IO) { Api.likeUser(token, c.id) }
                            // The pair gives the new liked flag and count, e.g. (true, 5), applied
                            // to the click-time snapshot.
                            setCard(c.copy(liked = liked.first, likeCount = liked.second))
                        }
                    } catch (e: Exception) {
                        setCardMsg(e.message ?: "没成")
                    }
                }
            }) { Text(if (card.friend) { if (card.liked) "取消赞" else "点赞" } else "加好友", color = accent) }
        }
    }
}
