/*
 * Renders a post's full detail inside a card column: title, author, body with links, any images,
 * an attachment count, a like button and a status hint. It is a class that acts as a composable
 * function on ColumnScope, so a caller builds it with the post data and shared state holders and
 * invokes it inside a column-scoped card. The caller owns the zoom, liked and msg states. This
 * code reads liked and msg to draw the button label and hint, writes zoom from image clicks, and
 * writes msg when the like call throws.
 */
package com.dranovan.qianling.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.data.PostDetail
import com.dranovan.qianling.ui.components.QGhostButton
import com.dranovan.qianling.ui.components.QHint
import com.dranovan.qianling.ui.components.RemoteImage
import com.dranovan.qianling.ui.theme.textMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PostDetailCardContent(
    private val detail: PostDetail,
    private val scope: CoroutineScope,
    private val token: String,
    private val postId: Long,
    private val zoom: MutableState<Bitmap?>,
    private val liked: MutableState<Boolean>,
    private val msg: MutableState<String>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(cardScope: ColumnScope) {
        with(cardScope) {
            val detailTitle = detail.title
            // An empty title shows the placeholder instead of a blank line; any non-empty title,
            // even whitespace only, is shown as it is.
            Text(if (detailTitle.isNotEmpty()) detailTitle else "（无标题）", style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(4.dp))
            val detailAuthorName = detail.authorName
            Text(
                "by ${if (detailAuthorName.isNotEmpty()) detailAuthorName else "匿名"}",
                color = textMuted,
                style = MaterialTheme.typography.labelSmall
            )
            Spacer(Modifier.height(10.dp))
            BodyWithLinks(detail.body)
            // The whole image block, including its leading spacer, is skipped when there are no
            // images, so a text-only post gets no extra gap.
            if (detail.images.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                for (url in detail.images) {
                    // All images share one zoom state, so each click replaces the bitmap set
                    // before it.
                    val onLoad = remember { { bmp: Bitmap -> zoom.value = bmp } }
                    RemoteImage(url, onClick = onLoad)
                    Spacer(Modifier.height(8.dp))
                }
            }
            if (detail.files.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // Only the number of attachments is shown; for example, three files render as 附件 3
                // 个.
                Text("附件 ${detail.files.size} 个", color = textMuted, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(12.dp))
            // Reading liked.value during composition subscribes this card to it, so the label
            // flips whenever the like call updates the state.
            val likedNow = liked.value
            val likeLabel = if (likedNow) "♥ 已喜欢" else "♡ 喜欢"
            // Keyed on scope, token and postId so the handler is rebuilt when the session or post
            // changes. Api.likePost toggles on the server; liked takes the state it answers, only
            // after the call returns.
            val toggleFun = remember<() -> Unit>(scope, token, postId) {
                {
                    scope.launch {
                        try {
                            toggleLikeOnce(token, postId, liked, msg)
                        } catch (_: Throwable) {
                            // Any Throwable from toggleLikeOnce is caught here and turned into the
                            // generic failure text, which then shows in the hint below.
                            msg.value = "操作失败"
                        }
                    }
                }
            }
            QGhostButton(likeLabel, onClick = toggleFun)
            // The hint and its spacer appear only while msg holds text; setting msg to an empty
            // string hides them again.
            if (msg.value.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                QHint(msg.value)
            }
        }
    }
}
