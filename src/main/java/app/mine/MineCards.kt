/*
 * Cards of the mine tab that its sections name: the profile card (avatar, name, id and level, or
 * the guest's login entry) with the optional health panel, the assets card, and a titled menu
 * group drawn as a list or a grid.
 */
package app.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.config.CurrencyUnit
import app.model.AppMe
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.AvatarView
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ConfiguredIcon
import app.ui.components.formatWan
import app.ui.components.labeledClickable
import app.ui.theme.AppTheme

/**
 * Draws the mine tab's cards: the profile card for the signed-in user or a guest, the assets card
 * built from the wallet in MineState, and a titled menu group laid out as rows or as a four-column
 * grid. Each card is wrapped in AppCard and takes its colors and type from AppTheme. The profile
 * card treats a missing account the same as a guest. For a guest the card itself does not respond
 * to clicks, and the login entry is its WeChat button instead.
 */
@Composable
fun MineProfileCard(
    appMe: AppMe?,
    alignTopWithHealthPanel: Boolean,
    onClick: () -> Unit,
    onLoginClick: () -> Unit,
    healthPanel: (@Composable () -> Unit)?,
) {
    val colors = AppTheme.colors
    // A null appMe counts as a guest, so the guest layout is shown until the account is known.
    val guest = appMe?.isGuest ?: true
    // Passing a null onClick for a guest leaves the card unclickable, so onClick only ever fires
    // for a signed-in user.
    AppCard(onClick = if (guest) null else onClick, testTag = "mine-screen.mine-profile-card.card") {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = if (alignTopWithHealthPanel) Alignment.Top else Alignment.CenterVertically,
        ) {
            AvatarView(appMe?.avatarUrl, 48.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The nickname is trimmed and used only when something is left; a nickname of "  "
                // falls back to "游客" for a guest or "豆友" otherwise.
                AppText(appMe?.nickname?.trim()?.takeIf { it.isNotEmpty() } ?: if (guest) "游客" else "豆友", color = colors.textPrimary, style = AppTheme.type.title)
                if (!guest) {
                    // The level suffix is added only for a non-blank level name, as " · " plus the
                    // name, and is empty otherwise.
                    val level = appMe?.level?.name?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
                    // For userNo "1024" and level "V2" this reads "ID 1024 · V2"; a blank userNo
                    // shows "—".
                    AppText("ID ${appMe?.userNo?.takeIf { it.isNotBlank() } ?: "—"}$level", color = colors.textSecondary, style = AppTheme.type.caption)
                }
            }
            if (guest) {
                AppButton("绑定微信", onLoginClick, style = ButtonStyle.Wechat, size = ButtonSize.Sm)
            }
        }
        // The panel goes under the row, inside the same card, so a click on it also reaches the
        // card's onClick.
        healthPanel?.invoke()
    }
}

/**
 * Draws the wallet's balance, its locked amount and today's earnings, all formatted with
 * formatWan; a tap on the card and the "明细" button call separate callbacks.
 */
@Composable
fun renderMineAssetsCard(state: MineState, onMoneyClick: () -> Unit, onMoneyAction: () -> Unit) {
    val colors = AppTheme.colors
    val unit = CurrencyUnit.symbol()
    AppCard(onClick = onMoneyClick, testTag = "mine-screen.mine-assets-card.card") {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The title joins "我的" with the configured currency symbol.
            AppText("我的$unit", Modifier.weight(1f), color = colors.textSecondary, style = AppTheme.type.caption)
            AppButton("明细", onMoneyAction, style = ButtonStyle.Text, size = ButtonSize.Sm)
        }
        AppText(formatWan(state.wallet.balance), color = colors.textPrimary, style = AppTheme.type.title)
        Spacer(Modifier.size(8.dp))
        Row(Modifier.fillMaxWidth()) {
            AppText("冻结 ${formatWan(state.wallet.locked)}", Modifier.weight(1f), color = colors.textSecondary, style = AppTheme.type.caption)
            // The "+" is always prefixed, whatever todayEarned holds.
            AppText("今日 +${formatWan(state.wallet.todayEarned)}", Modifier.weight(1f), color = colors.textSecondary, style = AppTheme.type.caption)
        }
    }
}

/** A menu group under this title: rows in "list" mode, otherwise a grid of four per row. */
@Composable
fun String.renderMineMenuSection(menus: List<MineMenu>, mode: String, itemSpacing: Dp) {
    val colors = AppTheme.colors
    AppCard {
        // A blank title draws no heading, so the group shows only its menus.
        if (isNotBlank()) AppText(this@renderMineMenuSection, color = colors.textPrimary, style = AppTheme.type.title)
        // Only the exact mode "list" gives rows; any other value, an empty one included, gives the
        // grid.
        if (mode == "list") {
            for (menu in menus) {
                // Half of itemSpacing above and below each row puts itemSpacing between
                // neighbouring rows.
                Row(
                    Modifier.fillMaxWidth().labeledClickable(menu.label, menu.action).padding(vertical = itemSpacing / 2),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no content description; the row's label reaches accessibility
                    // through labeledClickable.
                    ConfiguredIcon(menu.icon, null, Modifier.size(20.dp), tint = colors.textSecondary)
                    AppText(menu.label, Modifier.weight(1f), color = colors.textPrimary, style = AppTheme.type.body)
                    ConfiguredIcon(AppIcons.ChevronRight, null, Modifier.size(18.dp), tint = colors.textSecondary)
                }
            }
        } else {
            // Six menus make one row of 4 and one of 2.
            for (row in menus.chunked(4)) {
                Row(Modifier.fillMaxWidth().padding(vertical = itemSpacing / 2)) {
                    for (menu in row) {
                        Column(Modifier.weight(1f).labeledClickable(menu.label, menu.action), horizontalAlignment = Alignment.CenterHorizontally) {
                            ConfiguredIcon(menu.icon, null, Modifier.size(24.dp), tint = colors.textSecondary)
                            AppText(menu.label, color = colors.textPrimary, style = AppTheme.type.caption)
                        }
                    }
                    // Filling a short row with weighted spacers keeps each cell at a quarter of
                    // the width; a row of 2 gets 2 spacers, so its items stay aligned with the
                    // columns above.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
    }
}
