/*
 * Kit pieces the task-work and enrolment pages name: the thin rule between a record's body and its actions, and the
 * refresh each time the page resumes (OnResumeEffect under the adapters' name), and the message
 * state the execution detail's adapter takes (NotifyState under that name).
 */
package app.ui.components

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.theme.AppTheme

typealias AppMessageState = NotifyState

@Composable
fun DividerHelper(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier, color = AppTheme.colors.divider)
}

@Composable
fun RefreshIndicator(onRefresh: () -> Unit) = OnResumeEffect(onRefresh)
