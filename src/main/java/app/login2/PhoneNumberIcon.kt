/*
 * Draws the phone glyph at 19 dp in the primary color as the phone-login button's leading icon; a
 * null content description marks it decorative.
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
internal fun PhoneNumberIcon(colors: AppColors) {
    ConfiguredIcon(
        imageVector = AppIcons.phone,
        contentDescription = null,
        modifier = Modifier.size(19.dp),
        tint = colors.primary,
    )
}
