/*
 * Renders one rounded summary card for a channel or team profile as an item in a lazy list. It
 * shows a header with an icon, title, subtitle, role label and an optional invite button, then the
 * commission paid with a points link, then member counts. The isChannel flag switches the title,
 * subtitle and count labels between channel wording and team wording. The only state it writes is
 * showPointsDialog, which a tap sets to true; this code never sets it back to false, so the owner
 * of that state must close the dialog.
 */
package app.ui.channel

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.config.CurrencyUnit
import app.ui.components.SYMBOL

import app.model.ChannelProfile

import app.ui.components.ActionButton
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ConfiguredIcon
import app.ui.components.clickableWith
import app.ui.components.describe
import app.ui.components.formatPlain
import app.ui.components.formatWan

import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.ui.components.TextStyles

/**
 * teamName is used only when isChannel is false. Visibility of the invite button and whether it
 * can be pressed are separate flags.
 */
@Composable
internal fun LazyItemScope.ChannelTeamItem(
    cornerRadius: Dp,
    profile: ChannelProfile,
    showInvite: Boolean,
    onInviteClick: () -> Unit,
    inviteEnabled: Boolean,
    isChannel: Boolean,
    teamName: String,
    showPointsDialog: MutableState<Boolean>,
) {

    // Modifier order matters here. The bottom padding comes before clip and background, so the gap
    // below the card stays outside the rounded surface. The final padding comes after background,
    // so the content is inset inside the coloured area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = AppTheme.geometry.cardMinHeight)
            .clip(shape = RoundedCornerShape(cornerRadius))
            .background(AppTheme.colors.surface)
            .padding(SizeTokens.m),
        verticalArrangement = Arrangement.spacedBy(SizeTokens.xs),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ConfiguredIcon(
                imageVector = AppIcons.Team,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = AppTheme.colors.textPrimary,
            )
            // Modifier.weight(1f) lets this text column take all the width left over after the
            // icon, role label and button. This pushes those trailing items to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // For a team, the name is suffixed with "的团队" ("'s team"), so teamName "A" gives
                // "A的团队". For a channel, the profile's own name is shown as is.
                val title = if (isChannel) profile.name else "${teamName}的团队"
                AppText(
                    text = title,
                    color = AppTheme.colors.textPrimary,
                    fontWeight = FontWeight.Bold,
                    style = AppTheme.type.title,
                )
                // For a team, the subtitle names the owning profile as its agent instead of
                // describing channel management.
                val subtitle = if (isChannel) "管理本渠道的团长与会员" else "所属代理 · ${profile.name}"
                AppText(
                    text = subtitle,
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.type.caption,
                )
            }
            AppText(
                text = profile.role.roleDisplayName(),
                color = AppTheme.colors.textPrimary,
                style = AppTheme.type.caption,
            )
            // The button is omitted entirely when showInvite is false. When it is shown but
            // inviteEnabled is false, it appears disabled.
            if (showInvite) {
                ActionButton(
                    icon = AppIcons.InviteFriend,
                    contentDescription = "邀请好友",
                    onClick = onInviteClick,
                    enabled = inviteEnabled,
                )
            }
        }
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                AppText(
                    text = "已发返佣 · ${CurrencyUnit.SYMBOL}",
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.type.caption,
                )
                // The visible text uses the compact formatWan form. The accessibility description
                // uses formatPlain together with the currency symbol, so screen readers hear the
                // plain figure. The test tag lets UI tests find this amount.
                AppText(
                    text = profile.paidAmount.formatWan(),
                    modifier = Modifier
                        .describe(contentDescription = "已发返佣 ${profile.paidAmount.formatPlain()} ${CurrencyUnit.SYMBOL}")
                        .testTag(tag = "channel-paid"),
                    color = AppTheme.colors.accent,
                    style = TextStyles.applyAppFont(AppTheme.type.amount).copy(
                        fontSize = 30.sp,
                        lineHeight = 38.sp,
                    ),
                )
            }
            // heightIn keeps the tappable area at least SizeTokens.s44 tall even though it holds
            // only a caption. Tapping it opens the points dialog through the shared state.
            Box(
                modifier = Modifier
                    .heightIn(min = SizeTokens.s44)
                    .clickableWith(
                        onClick = { showPointsDialog.value = true },
                    )
                    .padding(horizontal = SizeTokens.xs)
                    .testTag(tag = "channel-points"),
                contentAlignment = Alignment.Center,
            ) {
                AppText(
                    text = "本人点数 ›",
                    color = AppTheme.colors.textPrimary,
                    style = AppTheme.type.caption,
                )
            }
        }

        // A 1dp full-width box with the divider colour separates the amounts from the member
        // counts.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(AppTheme.colors.divider)
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // descendantCount is shown for both modes; only the label before it changes.
            AppText(
                text = "${if (isChannel) "渠道成员" else "团队成员"} ${profile.descendantCount} 人",
                color = AppTheme.colors.textPrimary,
                style = AppTheme.type.caption,
            )
            // leaderCount appears only for a channel. A team shows a fixed note instead, saying
            // only the user's own team is viewable.
            AppText(
                text = if (isChannel) "团长 ${profile.leaderCount} 人"
                else "仅查看本人团队",
                color = AppTheme.colors.textPrimary,
                style = AppTheme.type.caption,
            )
        }
    }
}
