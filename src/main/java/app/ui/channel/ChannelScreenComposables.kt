/*
 * Collects the item bodies for a channel team screen: a record icon, hints about the leader role
 * and what levels mean, two distinct empty states, and a small search icon. Item lambdas take a
 * LazyItemScope receiver and pass it to a nested object's renderItem. sizeIcon takes no receiver,
 * so it can be used outside a lazy list. Each lambda is created once with the object, so the same
 * instance is reused on every call.
 */
package app.ui.channel

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.invoke
import app.ui.components.ConfiguredIcon
import app.ui.components.EmptyState
import app.ui.components.EmptyState2
import app.ui.components.IconSet
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

object ChannelScreenComposables {
    val screenIconItem: @Composable LazyItemScope.() -> Unit = {
        ChannelScreenIconItem.renderItem(this)
    }

    val leaderHintItem: @Composable LazyItemScope.() -> Unit = {
        LeaderHintText.renderItem(this)
    }

    val memberRecordItem: @Composable LazyItemScope.() -> Unit = {
        MemberRecordIcon.renderItem(this)
    }

    val noMatchItem: @Composable LazyItemScope.() -> Unit = {
        NoMatchingMemberText.renderItem(this)
    }

    val noTeamItem: @Composable LazyItemScope.() -> Unit = {
        NoTeamMembersText.renderItem(this)
    }

    val levelHintItem: @Composable LazyItemScope.() -> Unit = {
        LevelHintText.renderItem(this)
    }

    val sizeIcon: @Composable () -> Unit = {
        ChannelScreenSizeIcon.renderIcon()
    }

    object ChannelScreenIconItem {
        @Composable
        fun renderItem(scope: LazyItemScope) {
            // Renders exactly what MemberRecordIcon renders: the record icon alone, with no text.
            EmptyState(icon = IconSet.Record)
        }
    }

    object LeaderHintText {
        @Composable
        fun renderItem(scope: LazyItemScope) {
            // The leader hint is padded only below, which leaves a gap before the content that
            // follows it.
            AppText(
                text = "当前为团长身份，仅查看本人下属和本人返佣。",
                modifier = Modifier.padding(bottom = SizeTokens.spaceS),
                color = AppTheme.colors.textSecondary,
                style = AppTheme.type.caption
            )
        }
    }

    object MemberRecordIcon {
        @Composable
        fun renderItem(scope: LazyItemScope) {
            EmptyState(icon = IconSet.Record)
        }
    }

    object NoMatchingMemberText {
        @Composable
        fun renderItem(scope: LazyItemScope) {
            // Meant for a filtered result with no hits, unlike NoTeamMembersText, which covers a
            // team with no members; the subtitle suggests trying another nickname or member
            // number.
            EmptyState2(
                title = "没有匹配的成员",
                subtitle = "试试其他昵称或会员编号",
                icon = AppIcons.emptyState()
            )
        }
    }

    object NoTeamMembersText {
        @Composable
        fun renderItem(scope: LazyItemScope) {
            EmptyState2(
                title = "还没有团队成员",
                subtitle = "成员加入后，将按实际归属展示层级",
                icon = AppIcons.emptyState()
            )
        }
    }

    object LevelHintText {
        @Composable
        fun renderItem(scope: LazyItemScope) {
            // Spacing goes above this note, whereas LeaderHintText puts its spacing below itself.
            AppText(
                text = "层级表示渠道归属；会员晋升不会带走原有成员。",
                modifier = Modifier.padding(top = SizeTokens.spaceS),
                color = AppTheme.colors.textTertiary,
                style = AppTheme.type.caption
            )
        }
    }

    object ChannelScreenSizeIcon {
        @Composable
        fun renderIcon() {
            // A null contentDescription makes accessibility services skip the icon; the size is
            // fixed at 18 dp instead of coming from SizeTokens.
            ConfiguredIcon(
                imageVector = AppIcons.search(),
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
