package com.dranovan.qianling.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dranovan.qianling.R
import com.dranovan.qianling.ui.theme.accent
import com.dranovan.qianling.ui.theme.textMuted

/**
 * Every member is a val on one object, so each caller gets the same lambda instance every time.
 * None of them capture outer variables, which is why a single instance can serve all calls.
 */
object ComposableSingletonsExploreScreenKt {
  /**
   * The receiver type fixes where a lambda can be passed: LazyItemScope in lazy list items,
   * RowScope in row slots, ColumnScope in column slots.
   */
  internal val `lambda$-89478833`: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenItemCard()
  }

  internal val `lambda$-594155006`: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenTopicCard()
  }

  internal val `lambda$-1067203463`: @Composable (RowScope.() -> Unit) = {
    Text("关闭")
  }

  internal val `lambda$1276560634`: @Composable (ColumnScope.() -> Unit) = {
    ExploreScreenMyTopicCard()
  }

  internal val `lambda$-1407048830`: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenGuideCard()
  }

  internal val `lambda$1020820025`: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenActionCard()
  }

  internal val `lambda$59194810`: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenFeatureCard()
  }

  internal val `lambda$-1800047775`: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenAnnouncementCard()
  }

  internal val `lambda$-504044954`: @Composable (RowScope.() -> Unit) = {
    Text("通知")
  }

  internal val `lambda$-642831405`: @Composable (RowScope.() -> Unit) = {
    Text("首次创建可启用公钥验证")
  }

  /**
   * A null contentDescription makes screen readers skip the icon and read only the "发帖" text.
   */
  internal val `lambda$668831765`: @Composable (RowScope.() -> Unit) = {
    Image(
      painter = painterResource(id = R.drawable.ic_chat_add),
      contentDescription = null,
      modifier = Modifier.size(16.dp))
    Text(text = "发帖", color = accent)
  }

  internal val `lambda$-924266540`: @Composable (RowScope.() -> Unit) = {
    Text("取消")
  }

  internal val `lambda$-1909803447`: @Composable (ColumnScope.() -> Unit) = {
    ExploreTopicDialog()
  }

  internal val `lambda$1324555233`: @Composable (RowScope.() -> Unit) = {
    Text("创建")
  }

  internal val `lambda$1738032121`: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenVerificationCard()
  }

  internal val `lambda$-1358772138`: @Composable (RowScope.() -> Unit) = {
    Text("概览")
  }

  internal val `lambda$1974201944`: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenRecentTopicCard()
  }

  internal val `lambda$633813265`: @Composable (RowScope.() -> Unit) = {
    Text("移除")
  }

  /**
   * Unlike the others, this has no receiver scope, so it fits a plain composable slot.
   */
  internal val `lambda$-1773911525`: @Composable () -> Unit = {
    Text(
      text = "取消",
      color = textMuted,
    )
  }
}
