package com.dranovan.qianling.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dranovan.qianling.ui.components.parseMedia
import com.dranovan.qianling.ui.theme.textMain
import com.dranovan.qianling.ui.theme.textMuted
import com.dranovan.qianling.workbench.BrainRunner
import kotlinx.coroutines.CoroutineScope

// Handles one outgoing message: media markers are only recorded locally, anything else goes to send().
private fun handleSend(
    busy: MutableState<Boolean>,
    messages: MutableState<List<WbMsg>>,
    hint: MutableState<String>,
    input: MutableState<String>,
    scope: CoroutineScope,
    runner: BrainRunner,
    context: Context,
    intState1: MutableState<Int>,
    intState2: MutableState<Int>,
    intState3: MutableState<Int>,
    intState4: MutableState<Int>,
    intState5: MutableState<Int>,
    doubleState1: MutableState<Double>,
    doubleState2: MutableState<Double>,
    intState6: MutableState<Int>,
    tag: String,
    onResult: (String) -> Unit,
    text: String
) {
                        if (text.isBlank()) return
                        // While a reply is pending, new text is dropped without being added to
                        // messages.
                        if (busy.value) return
                        // 本地占位用的 URL 或文件名，直接拦下，不发给脑子
                        val media = parseMedia(text)
                        // A media marker returns before send(), so busy is never set and input is
                        // left unchanged.
                        if (media != null) {
                            // Keeps what follows the last '/', e.g. "dir/a.png" gives "a.png"; a
                            // value with no slash is kept whole.
                            val name = media.url.substringAfterLast('/')
                            if (media.file) {
                                messages.value = messages.value + WbMsg(true, "📎 $name", fileName = name)
                                hint.value = "附件传好了"
                            } else {
                                // An image entry has empty text; only mediaUrl marks it as a
                                // picture.
                                messages.value = messages.value + WbMsg(true, "", mediaUrl = media.url)
                                hint.value = "图片传好了 · 想让它看图就接着说"
                            }
                            return
                        }
                        // send() is not given text, only the input state, so the text must be
                        // stored there before the call.
                        input.value = text
                        send(
                            scope, input, busy, hint, messages, runner, context,
                            intState1, intState2, intState3, intState4, intState5,
                            doubleState1, doubleState2, intState6, tag, onResult
                        )
                    }

@Composable
private fun Pill(label: String, color: Color) {
    Box(
        Modifier
            .background(color.copy(alpha = 0.14f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Text(label, color = color, fontSize = 10.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun EmptyHint(title: String, hintText: String) {
    Column(
        Modifier.fillMaxWidth().padding(top = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, color = textMain, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(6.dp))
        Text(hintText, color = textMuted, fontSize = 13.sp, lineHeight = 20.sp)
    }
}
