package com.dranovan.qianling.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Adaptive layout primitives.
 *
 * These helpers let screens keep one implementation while capping content width and
 * adjusting padding on Compact, Medium and Expanded windows.
 */

fun widthClassOf(screenWidthDp: Int): WindowWidth = when {
    // Bounds are exclusive: 599 is Compact, 600 and 839 are Medium, 840 is Expanded.
    screenWidthDp < 600 -> WindowWidth.Compact
    screenWidthDp < 840 -> WindowWidth.Medium
    else -> WindowWidth.Expanded
}

@Composable
fun windowWidth(): WindowWidth = widthClassOf(LocalConfiguration.current.screenWidthDp)

/**
 * Maximum readable width for an app page. Compact windows use the full width; wider
 * windows cap the page content width.
 */
fun contentMaxWidth(w: WindowWidth): Dp? = when (w) {
    WindowWidth.Compact -> null
    WindowWidth.Medium -> 640.dp
    WindowWidth.Expanded -> 760.dp
}

@Composable
fun screenContentMaxWidth(): Dp? = contentMaxWidth(windowWidth())

@Composable
fun isWideScreen(): Boolean = windowWidth() != WindowWidth.Compact

@Composable
fun screenPadding(): Int = when (windowWidth()) {
    // Compact windows narrower than 360dp get 12 instead of 15.
    WindowWidth.Compact -> if (LocalConfiguration.current.screenWidthDp < 360) 12 else 15
    WindowWidth.Medium -> 22
    WindowWidth.Expanded -> 28
}

/**
 * App page shell that centers width-capped content at the top of a full-size box.
 *
 * The inner content box uses `fillMaxHeight`, not `fillMaxSize`.
 */
@Composable
fun AppPage(
    modifier: Modifier = Modifier,
    maxWidth: Dp? = null,
    statusBarInset: Boolean = false,
    navigationBarInset: Boolean = false,
    imeInset: Boolean = false,
    showBottomNav: Boolean = false,
    scrollable: Boolean = false,
    fullHeight: Boolean = true,
    imePadding: Boolean = false,
    content: @Composable BoxScope.() -> Unit,
) {
    // An explicit maxWidth replaces the window default. Passing null still applies the cap on
    // Medium and Expanded windows.
    val resolvedMaxWidth = maxWidth ?: screenContentMaxWidth()
    // widthIn caps the width before fillMaxWidth, so fillMaxWidth fills only up to the cap. On a
    // 700dp Medium window the content is 640dp wide and centered.
    var contentModifier: Modifier = Modifier
        .let { if (fullHeight) it.fillMaxHeight() else it }
        .let { if (resolvedMaxWidth != null) it.widthIn(max = resolvedMaxWidth) else it }
        .fillMaxWidth()
    // The insets are added after the width cap, so they pad inside the capped box.
    if (statusBarInset) contentModifier = contentModifier.statusBarsPadding()
    if (navigationBarInset) contentModifier = contentModifier.navigationBarsPadding()
    if (imeInset || imePadding) contentModifier = contentModifier.imePadding()
    // A page shown under the home screen's bottom tabs keeps its last lines clear of the bar.
    if (showBottomNav) contentModifier = contentModifier.navigationBarsPadding().padding(bottom = BottomNavHeight)
    if (scrollable) contentModifier = contentModifier.verticalScroll(rememberScrollState())
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Box(modifier = contentModifier, contentAlignment = Alignment.TopStart, content = content)
    }
}

/** Height of the home screen's bottom tab bar, which is drawn over the page. */
val BottomNavHeight: Dp = 80.dp

/**
 * Shorthand for [AppPage] with only a modifier and content.
 */
@Composable
fun AdaptiveColumn(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // All insets keep their false defaults, so no system-bar or IME padding is added.
    AppPage(modifier = modifier, content = content)
}
