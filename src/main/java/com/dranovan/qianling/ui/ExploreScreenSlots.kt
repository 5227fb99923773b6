/*
 * Holds ready-made composable lambdas that the explore screen passes as content slots. Each one is
 * kept as a val in a singleton object, so the same lambda instance is handed out on every use. The
 * receiver type of each val decides where it fits: LazyItemScope for list items, RowScope for
 * button or label content, and ColumnScope for card or dialog bodies.
 */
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

object ExploreScreenSlots {
  /**
   * Each LazyItemScope slot only calls one card composable, so it can be passed straight in as the
   * content of a lazy list item.
   */
  internal val itemCard: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenItemCard()
  }

  internal val topicCard: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenTopicCard()
  }

  internal val closeLabel: @Composable (RowScope.() -> Unit) = {
    Text("关闭")
  }

  /**
   * ColumnScope here means this slot must be given to a column-based container, such as a card
   * body, not to a list item.
   */
  internal val myTopicCard: @Composable (ColumnScope.() -> Unit) = {
    ExploreScreenMyTopicCard()
  }

  internal val guideCard: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenGuideCard()
  }

  internal val actionCard: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenActionCard()
  }

  internal val featureCard: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenFeatureCard()
  }

  internal val announcementCard: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenAnnouncementCard()
  }

  internal val noticeLabel: @Composable (RowScope.() -> Unit) = {
    Text("通知")
  }

  internal val publicKeyLabel: @Composable (RowScope.() -> Unit) = {
    Text("首次创建可启用公钥验证")
  }

  /**
   * The RowScope places the 16 dp icon beside the accent-colored text. A null contentDescription
   * leaves the icon out of accessibility, so the text alone carries the label.
   */
  internal val newPostLabel: @Composable (RowScope.() -> Unit) = {
    Image(
      painter = painterResource(id = R.drawable.ic_chat_add),
      contentDescription = null,
      modifier = Modifier.size(16.dp))
    Text(text = "发帖", color = accent)
  }

  internal val cancelLabel: @Composable (RowScope.() -> Unit) = {
    Text("取消")
  }

  internal val topicDialog: @Composable (ColumnScope.() -> Unit) = {
    ExploreTopicDialog()
  }

  internal val createLabel: @Composable (RowScope.() -> Unit) = {
    Text("创建")
  }

  internal val verificationCard: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenVerificationCard()
  }

  internal val overviewLabel: @Composable (RowScope.() -> Unit) = {
    Text("概览")
  }

  internal val recentTopicCard: @Composable (LazyItemScope.() -> Unit) = {
    ExploreScreenRecentTopicCard()
  }

  internal val removeLabel: @Composable (RowScope.() -> Unit) = {
    Text("移除")
  }

  /**
   * This slot has no receiver, so it fits parameters typed as a plain composable lambda, where
   * cancelLabel's RowScope receiver would not. It also differs by using the textMuted color.
   */
  internal val mutedCancelLabel: @Composable () -> Unit = {
    Text(
      text = "取消",
      color = textMuted,
    )
  }
}
