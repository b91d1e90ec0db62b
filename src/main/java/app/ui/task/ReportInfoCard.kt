/*
 * Shows a card with one line of secondary-colored body text, which builds the app name from
 * AppInfo into a note that the account's records are kept.
 */
package app.ui.task

import androidx.compose.runtime.Composable
import app.config.AppInfo
import app.theme.AppColors
import app.theme.AppTheme
import app.ui.components.AppText

@Composable
private fun reportInfoCard(colors: AppColors) {
    AppCard {
        AppText("当前账户的${AppInfo.appName}与报名记录全部保留。", style = AppTheme.typography.bodyLarge, color = colors.textSecondary())
    }
}
