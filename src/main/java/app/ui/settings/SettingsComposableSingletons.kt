/*
 * Holds one reusable dialog body lambda that renders fixed text on what account deregistration
 * deletes and keeps, in the theme's body color and type style.
 */
package app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import app.ui.components.AppText2
import app.ui.theme.AppTheme

internal object SettingsComposableSingletons {
    /**
     * Forwards the ColumnScope receiver as this.
     */
    val dialogContent: @Composable ColumnScope.() -> Unit = { DialogContentLambda.renderDialogText(this) }

    private object DialogContentLambda {
        @Composable
        fun renderDialogText(columnScope: ColumnScope) {
            AppText2.Text(
                "个人身份资料将删除，历史账本与订单保留。注销成功后以游客继续。", 
                color = AppTheme.colors.bodyText(),
                style = AppTheme.type.body()
            )
        }
    }
}
