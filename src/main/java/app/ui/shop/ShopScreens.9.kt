/*
 * Renders the shop checkout's quantity stepper and provides two small helpers: a non-empty string
 * test and a text state seeded from a shop address's city. ShopQuantityCard reads a CheckoutState
 * and reports each tap as a delta of -1 or +1 through onAdjustQuantity. It never changes the
 * quantity itself, so the count shown only moves when the caller applies the delta and supplies a
 * new state.
 */
package app.ui.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.model.ShopAddress
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.Icon
import app.ui.components.clickable
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens

/**
 * True for any string with at least one character; whitespace-only strings count as non-empty.
 */
fun isNonEmpty(it: String): Boolean {
    return it.length > 0
}


@Composable
fun ShopQuantityCard(
  state: CheckoutState,
  onAdjustQuantity: (Int) -> Unit,
) {
  // Both buttons are disabled while a submission is running or the checkout is closed, whatever
  // the quantity.
  val canEdit = !state.isSubmitting && !state.isClosed
  // shop-card quantity row
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(SizeTokens.spaceS),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The weight makes the label take the leftover width, which pushes the stepper to the row's
    // end.
    AppText(
      text = "兑换数量",
      style = AppTheme.type.body,
      color = AppTheme.colors.textPrimary,
      modifier = Modifier.weight(1f),
    )
    // shop-quantity-stepper: decrement button, count and increment button inside one bordered frame
    Box(
      modifier = Modifier.testTag("shop-quantity-stepper"),
      contentAlignment = Alignment.Center,
    ) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        // A quantity of 1 disables decrement, so this control cannot push the quantity below 1.
        val canDecrease = canEdit && state.quantity > 1
        // The outer box is sized to the touch target and carries the click, while the inner box
        // only draws the visible button.
        Box(
          modifier =
            Modifier
              .size(SizeTokens.touchTarget)
              .clickable(
                enabled = canDecrease,
                role = Role.Button,
                onClick = { onAdjustQuantity(-1) },
              ),
          contentAlignment = Alignment.Center,
        ) {
          // Only the left corners are rounded, so the minus button, count and plus button read as
          // one segmented pill.
          Box(
            modifier =
              Modifier
                .fillMaxWidth()
                .height(SizeTokens.iconButton)
                .clip(
                  RoundedCornerShape(
                    topStart = SizeTokens.listItemGap,
                    bottomStart = SizeTokens.listItemGap,
                  ),
                )
                .background(
                  if (canDecrease) {
                    AppTheme.colors.accent
                  } else {
                    AppTheme.colors.disabled
                  },
                ),
            contentAlignment = Alignment.Center,
          ) {
            Icon(
              imageVector = AppIcons.minus,
              contentDescription = "减少兑换数量",
              modifier = Modifier.size(18.dp),
              tint = if (canDecrease) AppTheme.colors.onAccent else AppTheme.colors.onMuted,
            )
          }
        }
        // A fixed width keeps the stepper from shifting as the count goes from one to two digits.
        Box(
          modifier =
            Modifier
              .width(SizeTokens.spaceXl)
              .height(SizeTokens.iconButton)
              .background(AppTheme.colors.surface),
          contentAlignment = Alignment.Center,
        ) {
          AppText(
            text = state.quantity.toString(),
            style = AppTheme.type.body,
            color = AppTheme.colors.textPrimary,
            textAlign = TextAlign.Center,
          )
        }
        // Increment needs a quantity below 99 and no voucher. For example, 98 with no voucher
        // enables it, while 99, or any quantity with a voucher set, disables it and turns it grey.
        val canIncrease = canEdit && state.quantity < 99 && state.voucher == null
        Box(
          modifier =
            Modifier
              .size(SizeTokens.touchTarget)
              .clickable(
                enabled = canIncrease,
                role = Role.Button,
                onClick = { onAdjustQuantity(1) },
              ),
          contentAlignment = Alignment.Center,
        ) {
          // This mirrors the decrement button, with only the right corners rounded.
          Box(
            modifier =
              Modifier
                .fillMaxWidth()
                .height(SizeTokens.iconButton)
                .clip(
                  RoundedCornerShape(
                    topEnd = SizeTokens.listItemGap,
                    bottomEnd = SizeTokens.listItemGap,
                  ),
                )
                .background(
                  if (canIncrease) {
                    AppTheme.colors.accent
                  } else {
                    AppTheme.colors.disabled
                  },
                ),
            contentAlignment = Alignment.Center,
          ) {
            Icon(
              imageVector = AppIcons.plus,
              contentDescription = "增加兑换数量",
              modifier = Modifier.size(18.dp),
              tint = if (canIncrease) AppTheme.colors.onAccent else AppTheme.colors.onMuted,
            )
          }
        }
      }
      // Declared after the row, this border is drawn on top of it. matchParentSize takes the
      // stepper's measured size without changing it, and the vertical padding insets the outline
      // by spaceXs.
      Box(
        modifier =
          Modifier
            .matchParentSize()
            .padding(vertical = SizeTokens.spaceXs)
            .border(width = 1.dp, color = AppTheme.colors.divider, shape = RoundedCornerShape(SizeTokens.listItemGap)),
      )
    }
  }
}
