/*
 * Shows a centred, tappable version label at the foot of the mine screen, and calls the supplied
 * onClick when it is tapped.
 */
package app.mine

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import app.config.CurrencyUnit
import app.ui.components.AppText
import app.ui.components.pressable
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

@Composable
internal fun MineFooterContent(colors: AppColors, onClick: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The minimum height of SizeTokens.controlHeight gives the short label a taller touch
        // target, and wrapContentHeight keeps the text vertically centred inside it. The semantics
        // block gives accessibility services a description of the action instead of only the
        // version text.
        AppText(
            text = "v${CurrencyUnit.versionName}",
            modifier = Modifier
                .pressable(onClick)
                .heightIn(min = SizeTokens.controlHeight)
                .wrapContentHeight(Alignment.CenterVertically)
                .semantics { contentDescription = "检查更新" },
            color = colors.label,
            style = AppTheme.type.footnoteSecond,
        )
    }
}
