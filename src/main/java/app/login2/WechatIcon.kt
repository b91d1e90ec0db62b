/*
 * Draws the wechat glyph at 19 dp, tinted wechatGreen, as the WeChat login button's leading icon;
 * a null content description marks it decorative.
 */
package app.login2

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.ui.components.AppIcons
import app.ui.components.ConfiguredIcon
import app.ui.theme.AppColors

@Composable
internal fun WechatIcon(colors: AppColors) {
    ConfiguredIcon(
        imageVector = AppIcons.wechat,
        contentDescription = null,
        modifier = Modifier.size(19.dp),
        tint = colors.wechatGreen,
    )
}
