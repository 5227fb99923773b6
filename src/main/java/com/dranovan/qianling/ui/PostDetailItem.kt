/*
 * Builds one lazy-list item for the post detail screen: a back button row at the start and, below
 * it, a full-width card whose contents PostDetailCardContent draws. It only forwards its
 * constructor arguments, passing the caller's state holders along unchanged so the card reads and
 * writes the same zoom, liked and msg states the screen holds.
 */
package com.dranovan.qianling.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dranovan.qianling.data.PostDetail
import com.dranovan.qianling.ui.theme.QianlingCard
import kotlinx.coroutines.CoroutineScope

internal class PostDetailItem(
    private val onBack: () -> Unit,
    private val detail: PostDetail,
    private val scope: CoroutineScope,
    private val token: String,
    private val postId: Long,
    private val zoom: MutableState<Bitmap?>,
    private val liked: MutableState<Boolean>,
    private val msg: MutableState<String>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(item: LazyItemScope) {
        with(item) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // onBack runs exactly as given; this item keeps no navigation state of its own.
                TextButton(onClick = onBack) { Text("← 返回") }
            }
            QianlingCard(
                Modifier.fillMaxWidth()
            ) { PostDetailCardContent(detail, scope, token, postId, zoom, liked, msg)(this) }
        }
    }
}
