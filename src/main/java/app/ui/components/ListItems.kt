/*
 * Rows and headers of settings-style lists. IconListItem is one row: a leading icon, a title with
 * an optional subtitle, an optional value and a chevron when it is clickable; rows other than the
 * last draw a divider under them. SectionHeader titles a section, with an optional subtitle and a
 * "more" link on the right. AppLoadingBlock fills its space with a spinner and a label.
 */
package app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import androidx.compose.ui.text.style.TextAlign

@Composable
fun IconListItem(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leadingIcon: ImageVector? = null,
    value: String? = null,
    iconTint: Color = AppTheme.colors.iconTint,
    titleColor: Color = AppTheme.colors.textPrimary,
    isFirst: Boolean = false,
    isLast: Boolean = true,
    showChevron: Boolean = true,
    onClick: (() -> Unit)? = null,
    testTag: String? = null,
) {
    val colors = AppTheme.colors
    Column(modifier = modifier.fillMaxWidth().then(if (testTag != null) Modifier.testTag(testTag) else Modifier)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.appClickable(role = Role.Button, onClick = onClick) else Modifier)
                .heightIn(min = SizeTokens.rowHeight)
                .padding(vertical = SizeTokens.spaceXs),
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) {
                ConfiguredIcon(leadingIcon, contentDescription = null, modifier = Modifier.size(SizeTokens.iconSizeMd), tint = iconTint)
            }
            Column(modifier = Modifier.weight(1f)) {
                AppText(title, color = titleColor, style = AppTheme.typography.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!subtitle.isNullOrBlank()) {
                    AppText(subtitle, color = colors.textSecondary, style = AppTheme.typography.caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            if (!value.isNullOrBlank()) {
                AppText(value, color = colors.textSecondary, style = AppTheme.typography.caption, maxLines = 1)
            }
            if (onClick != null && showChevron) {
                ConfiguredIcon(AppIcons.ChevronRight, contentDescription = null, modifier = Modifier.size(SizeTokens.iconSizeSm), tint = colors.textMuted)
            }
        }
        if (!isLast) {
            HorizontalDivider(thickness = 1.dp, color = colors.divider)
        }
    }
}

@Composable
fun SectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    moreText: String? = null,
    onClick: (() -> Unit)? = null,
) {
    val colors = AppTheme.colors
    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = SizeTokens.spaceXs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            AppText(title, color = colors.textTitle, style = AppTheme.typography.sectionTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!subtitle.isNullOrBlank()) {
                AppText(subtitle, color = colors.textSecondary, style = AppTheme.typography.caption)
            }
        }
        if (moreText != null && onClick != null) {
            AppText(
                moreText,
                modifier = Modifier.appClickable(role = Role.Button, onClick = onClick),
                color = colors.textLink,
                style = AppTheme.typography.caption,
            )
        }
    }
}

@Composable
fun AppLoadingBlock(
    modifier: Modifier = Modifier,
    label: String? = null,
) {
    Box(modifier = modifier.fillMaxWidth().padding(SizeTokens.spaceL), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs)) {
            CircularProgressIndicator(modifier = Modifier.size(SizeTokens.iconSizeMd), color = AppTheme.colors.primary, strokeWidth = 2.dp)
            if (!label.isNullOrBlank()) {
                AppText(label, color = AppTheme.colors.textSecondary, style = AppTheme.typography.caption)
            }
        }
    }
}

/** The end of a list: a quiet line saying there is nothing more below. */
@Composable
fun ListFooter(modifier: Modifier = Modifier) {
    AppText(
        "已经到底了",
        modifier.fillMaxWidth().padding(vertical = SizeTokens.spaceL),
        color = AppTheme.colors.textMuted,
        style = AppTheme.typography.caption,
        textAlign = TextAlign.Center,
    )
}
