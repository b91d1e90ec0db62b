/*
 * Renders the welcome heading from a layout block, with the app name substituted, an optional
 * slogan and subtitle, and fixed spacing before the next block.
 */
package app.login2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.model.LayoutBlock
import app.ui.components.AppText
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import com.ad.app.R

@Composable
fun WelcomeText(
    block: LayoutBlock,
    colors: AppColors,
) {
    // Every {app_name} in the block's text is replaced with the app_name string resource, so a
    // text of "{app_name} 欢迎你" shows the localized name followed by 欢迎你.
    val text = block.getString("text").replace("{app_name}", stringResource(R.string.app_name))
    AppText(
        text = text,
        color = colors.textPrimary,
        textAlign = TextAlign.Center,
        style = AppTheme.type.title,
    )

    // show_slogan adds the slogan and the subtitle together, each as a centered caption.
    if (block.getBoolean("show_slogan")) {
        Spacer(Modifier.height(SizeTokens.spaceS))
        AppText(
            stringResource(R.string.slogan),
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = AppTheme.type.caption,
        )
        AppText(
            stringResource(R.string.subtitle),
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = AppTheme.type.caption,
        )
    }
    // The 20 dp spacer is added whether or not the slogan shows.
    Spacer(Modifier.height(20.dp))
}
