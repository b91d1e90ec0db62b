/*
 * Renders one selectable batch card inside a lazy list, built from the JSON object at the given
 * index. The constructor captures the batch list, an enabled switch, an optional execution filter,
 * the parent task, the colour set and a shared selected-id state. Each invocation reads that state
 * to decide highlighting. Clicking an interactive card writes the card's id back into the state,
 * so all cards that share it behave like one radio group.
 */
package app.task

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.model.TaskItem
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import app.util.DateFormatter
import org.json.JSONObject

class TaskItemContent {
    private val items: List<JSONObject>
    private val enabled: Boolean
    /**
     * When null, every batch passes the execution check; otherwise only batches whose execution_id
     * equals this value pass.
     */
    private val filter: String?
    private val task: TaskItem
    private val colors: AppColors
    /**
     * Shared by all cards; it holds the id of the one picked batch, or null when none is picked.
     */
    private val selectedId: MutableState<String?>

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        val itemId = item.optString("id")
        val selected = itemId == selectedId.value
        val executionId = item.optNonBlankString("execution_id")
        // As an example of the gate below, a batch with no execution_id, can_claim false, the
        // task's own version_id and any other claim_state stays disabled even when enabled is
        // true.
        val sameExecution = filter == null || executionId == filter
        // A batch can be picked when it matches the execution filter and is claimable, already running,
        // of another version, or still needs a qualification
        val interactive = enabled && sameExecution &&
            (executionId != null || item.optBoolean("can_claim") || item.optString("version_id") != task.versionId ||
                item.optString("claim_state") == "qualification_required")

        val shape = RoundedCornerShape(SizeTokens.listItemGap)
        val borderColor = if (selected) colors.accent else colors.border
        // Selected cards get the accent border and container. Non-interactive cards are still
        // drawn, but selectable ignores their clicks. A click stores the id read with getString,
        // which throws if the id is missing, unlike the optString read above.
        val cardModifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) colors.accentContainer else colors.cardBackground)
            .border(1.dp, borderColor, shape)
            .selectable(
                selected = selected,
                enabled = interactive,
                role = Role.RadioButton,
                onClick = {
                    selectedId.value = item.getString("id")
                },
            )
            .padding(SizeTokens.spaceS)

        Row(
            modifier = cardModifier,
            horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXxs),
            ) {
                // A blank or missing title falls back to a fixed label, and the batch id is
                // appended after it.
                val title = item.optString("title").ifBlank { "任务批次" }
                app.ui.components.AppText(
                    text = title + " · #" + item.getString("id"),
                    color = if (interactive) colors.textPrimary else colors.textDisabled,
                    style = AppTheme.type.titleMedium,
                )
                // Remaining places are quota minus reserved_count, floored at zero. For example,
                // quota 5 with 7 reserved shows 0, and quota 5 with 3 reserved shows 2.
                app.ui.components.AppText(
                    text = "剩余名额 " + (item.optInt("quota") - item.optInt("reserved_count")).coerceAtLeast(0),
                    color = colors.textSecondary,
                    style = AppTheme.type.bodySmall,
                )
                app.ui.components.AppText(
                    text = "截止 " + DateFormatter.format(item.optString("deadline")),
                    color = colors.textSecondary,
                    style = AppTheme.type.bodySmall,
                )
                // A batch with an execution shows its execution status. Otherwise, claimable
                // batches show a fixed label and the rest get a label derived from the claim
                // state.
                val status = executionId?.let {
                    TaskStatusPresentation.executionStatusLabel(item.optString("execution_status"))
                } ?: if (item.optBoolean("can_claim")) "可领取" else TaskStatusPresentation.claimStateLabel(item)
                app.ui.components.AppText(
                    text = status,
                    color = if (selected) colors.accent else colors.textSecondary,
                    style = AppTheme.type.bodySmall,
                )
            }
            // A 20 dp ring drawn like a radio button, filled with a 10 dp accent dot only when the
            // card is selected.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .border(1.dp, borderColor, RoundedCornerShape(50)),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) {
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(colors.accent, RoundedCornerShape(50)),
                    )
                }
            }
        }
    }

    /**
     * Keeps the exact list and state references passed in, so the cards read and write the
     * caller's shared selection.
     */
    constructor(
        items: List<JSONObject>,
        enabled: Boolean,
        filter: String?,
        task: TaskItem,
        colors: AppColors,
        selectedId: MutableState<String?>,
    ) {
        this.items = items
        this.enabled = enabled
        this.filter = filter
        this.task = task
        this.colors = colors
        this.selectedId = selectedId
    }
}
