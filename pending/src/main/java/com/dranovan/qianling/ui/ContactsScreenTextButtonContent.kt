package com.dranovan.qianling.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.MutableState
import com.dranovan.qianling.ui.theme.ThemeKt

// Label of the "add friend" text button; shows a short busy label while the card request runs.
internal class ContactsScreenTextButtonContent(
    private val cardBusy: MutableState<Boolean>,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        ComposerKt.sourceInformation(composer, "C230@9966L51:ContactsScreen.kt#27spmo")
        // The body runs again unless the caller reports unchanged inputs and the composer allows
        // skipping.
        if (changed and 17 != 16 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(865357529, changed, -1, "com.dranovan.qianling.ui.ContactsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ContactsScreen.kt:230)")
            }
            // Reading cardBusy.value here subscribes this label to the state, so toggling it
            // recomposes only this text and swaps the label.
            TextKt.Text(text = (if (this.cardBusy.value) "加…" else "加好友"), modifier = null, color = (ThemeKt.getAccent()), fontSize = 0L, fontStyle = null, fontWeight = null, fontFamily = null, letterSpacing = 0L, textDecoration = null, textAlign = null, lineHeight = 0L, overflow = 0, softWrap = false, maxLines = 0, minLines = 0, onTextLayout = null, style = null, composer = composer, changed = 0, changed1 = 0, default = (131066))
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
            return
        }
        // When skipped, the text emitted last time stays as it was.
        composer.skipToGroupEnd()
    }
}
