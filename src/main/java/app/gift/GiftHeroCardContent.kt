/*
 * Draws the gift page's top banner: two stacked lines of text on the left and a tinted gift icon
 * on the right, layered in one full-width Box. The class only holds the color set, and
 * renderHeroCard is a ColumnScope extension, so it must be called from inside a Column.
 */
package app.gift

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.components.AppIcons
import app.ui.components.AppText2
import app.ui.components.invoke
import app.ui.components.ConfiguredIcon
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

internal class GiftHeroCardContent(private val colors: AppColors) {

    @Composable
    fun ColumnScope.renderHeroCard() {
        // TopStart anchors the text column at the upper left, while the icon sets its own
        // CenterEnd alignment within the same Box.
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Capping the text at 72% of the width leaves the right-hand 28% for the 68 dp icon.
            Column(
                modifier = Modifier.fillMaxWidth(0.72f),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.itemSpacing()),
                horizontalAlignment = Alignment.Start,
            ) {
                AppText2("每日打卡\n白拿好物", color = colors.textPrimary(), style = AppTheme.type.headline())
                AppText2("每天看广告打卡\n连续达标，免费兑换礼品", color = colors.textSecondary(), style = AppTheme.type.body())
            }
            // A null content description marks the icon as decorative for accessibility services.
            ConfiguredIcon(
                imageVector = AppIcons.instance.gift(),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(68.dp),
                tint = colors.accent(),
            )
        }
    }
}
