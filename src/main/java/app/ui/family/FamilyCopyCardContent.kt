/*
 * Renders the share card body for one family: a centered QR code of the family number, then a row
 * with a label, the formatted number and a copy button. Pressing the button puts the raw,
 * unformatted number on the clipboard and then shows a confirmation through the supplied
 * NotifyState. All collaborators arrive through the constructor, and the card keeps no state of
 * its own.
 */
package app.ui.family

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import app.model.FamilyInfo
import app.theme.AppDimens
import app.ui.components.ActionButton
import app.ui.components.NotifyState
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonVariant
import app.ui.theme.AppColors
import app.ui.theme.AppTheme

internal class FamilyCopyCardContent(
    private val family: FamilyInfo,
    private val colors: AppColors,
    private val manager: ClipboardManager,
    private val messageState: NotifyState
) {
    @Composable
    fun ColumnScope.Content() {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The QR code encodes the raw family number, not the formatted text shown below it,
            // and is drawn at a fixed 128.dp size.
            QrCode(family.number, 128.dp)
        }
        Spacer(Modifier.height(AppDimens.spacing))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppText("家庭编号", color = colors.textPrimary, style = AppTheme.typography.headline)
            Spacer(Modifier.width(AppDimens.spacing))
            // weight(1f) lets the number take all leftover width, which keeps the copy button
            // pinned to the end of the row.
            AppText(
                formatFamilyNumber(family.number),
                modifier = Modifier.weight(1f),
                color = colors.textSecondary,
                style = AppTheme.typography.body
            )
            ActionButton(
                text = "复制",
                onClick = { copyFamilyNumber(manager, family, messageState) },
                variant = ButtonVariant.Outline,
                size = ButtonSize.Sm,
                testTag = "family-screen.family-screen.button"
            )
        }
    }

    /**
     * Gets the same objects the class already holds as fields, passed in explicitly from the click
     * handler. The clipboard write happens before the notice is shown.
     */
    private fun copyFamilyNumber(
        manager: ClipboardManager,
        family: FamilyInfo,
        state: NotifyState
    ) {
        manager.setText(AnnotatedString(family.number))
        state.show("家庭编号已复制")
    }
}
