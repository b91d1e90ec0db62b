/*
 * Renders the welfare block of the discover screen from a WelfareHubState: a daily reservation
 * card, a meal and water supply station, buttons for pending claims from other business days, and
 * two dialogs. WelfareCommunity reads the summary and passes every user action out through its
 * callbacks, and the caller is expected to update the state in response. The only local state is
 * selectedSlot, which opens the slot detail dialog. WelfareBenefit, WelfareAmount and WelfareArt
 * draw the supply cards, amounts and illustrations. WelfareDialog wraps both dialogs in one card
 * with capped height.
 */
package app.ui.discover

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import app.config.CurrencyUnit
import app.discover.WelfareHubState
import app.model.headerPage
import app.model.pickSlot
import app.model.statusLabel
import app.model.WelfareClaim
import app.model.WelfareReservation
import app.model.WelfareSlot
import app.model.WelfareSummary
import app.ui.LocalBrandStyle
import app.ui.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AppCard
import app.ui.components.AppLoadingBlock
import app.ui.components.AppText
import app.ui.components.ButtonVariant
import app.ui.components.EmptyState2
import app.util.DateFormatter

/**
 * Loading, error and data are handled in that order. The loading block replaces everything only
 * while no summary exists yet, so a refresh keeps the last summary on screen. The error notice is
 * drawn above the content rather than instead of it. onClaim receives a kind ("reservation",
 * "meal" or "water") and an id.
 */
@Composable
fun WelfareCommunity(
    state: WelfareHubState,
    onReserve: () -> Unit,
    onClaim: (String, String) -> Unit,
    onRetry: () -> Unit,
    onCheck: () -> Unit,
    onDismiss: () -> Unit,
    onOpen: (String) -> Unit,
    compactWhenTitlesHidden: Boolean = false,
) {
    val colors = AppTheme.colors
    val typography = AppTheme.typography
    val summary: WelfareSummary? = state.summary
    // Holds "meal", "water" or null and survives recomposition through remember. A non-null value
    // opens the slot detail dialog further down; every close path sets it back to null.
    var selectedSlot by remember { mutableStateOf<String?>(null) }

    // Returning here also skips both dialogs, because they are composed after the Column.
    if (state.isLoading && summary == null) {
        AppLoadingBlock()
        return
    }
    if (state.errorMessage != null) {
        EmptyState2.errorNotice(state.errorMessage, onRetry)
    }
    // The early return also suppresses the reward result dialog whenever the summary is missing or
    // reports no pending actions. From this point on, summary is smart-cast to non-null, which the
    // slot dialog relies on.
    if (summary == null || !summary.hasPendingActions) return

    Column(
        modifier = Modifier.fillMaxWidth().testTag("discover-welfare-community"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Without a section title above it, the block starts with its own intro line.
        if (compactWhenTitlesHidden) AppText(
            "\u597d\u597d\u751f\u6d3b\uff0c\u4e5f\u6709\u5c0f\u6536\u83b7",
            style = typography.body,
            color = colors.textPrimary
        )

        // 预约卡片
        if (summary.isReservationEnabled || summary.reservations.isNotEmpty()) {
            // reservation is the one the user can redeem now. The second lookup is treated as an
            // already-booked reservation: it blocks new bookings through canBook and supplies the
            // claimDate shown below.
            val reservation: WelfareReservation? = summary.findReservationForDate()
            val yesterday: WelfareReservation? = summary.findReservationForBusinessDay()
            val claim: WelfareClaim? = reservation?.claim
            // The amount shown comes from the redeemable reservation first, then the booked one,
            // then the configured reservationAmount. For example, with no reservations and
            // reservationAmount 50, the card shows 50.
            val amount = when {
                reservation != null -> reservation.amount
                yesterday != null -> yesterday.amount
                else -> summary.reservationAmount
            }
            // A claim's status takes precedence over the reservation's own status once a claim
            // exists.
            val status = claim?.status ?: reservation?.status
            // Booking needs both the global and reservation switches on and no booking already in
            // place. This flag also gates the secondary "book again" button lower down.
            val canBook = summary.isEnabled && summary.isReservationEnabled && yesterday == null
            // The corner radius comes from the brand style as an integer and is reused for both
            // the clip and the border, so the two outlines match.
            val radius = LocalBrandStyle.current.headerPage.readInt("card_radius").dp
            // Both gradient stops lean slightly from brand toward muted (10% and 4%). The border
            // below uses 18%, so it reads darker than the fill.
            val gradient = Brush.linearGradient(
                listOf(
                    lerp(colors.brand, colors.muted, 0.10f),
                    lerp(colors.brand, colors.muted, 0.04f)
                )
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(radius))
                    .background(gradient)
                    .border(
                        1.dp,
                        lerp(colors.brand, colors.muted, 0.18f),
                        RoundedCornerShape(radius)
                    )
                    .testTag("welfare-reservation"),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) lets the text column take all width left over by the fixed 43dp
                // vertical strip on the right.
                Column(
                    modifier = Modifier.weight(1f).padding(15.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        AppText("\u660e\u65e5\u9884\u7ea6\u5238", color = colors.muted, style = typography.body)
                        AppText(
                            when {
                                reservation != null -> {
                                    // READY gets its own fixed text; any other status goes through
                                    // statusLabel. A null status is labelled as READY.
                                    when (status) { "READY" -> "\u4eca\u65e5\u53ef\u9886\u53d6"; else -> statusLabel(status ?: "READY") }
                                }
                                yesterday != null -> "\u660e\u65e5\u5df2\u9884\u7ea6"
                                else -> "\u6bcf\u5929\u4e00\u4efd\u5c0f\u671f\u5f85"
                            },
                            color = colors.textPrimary, style = typography.body
                        )
                    }
                    // The subtitle switches only on whether a redeemable reservation exists.
                    AppText(
                        if (reservation != null) "\u6628\u5929\u7684\u671f\u5f85\uff0c\u4eca\u5929\u5151\u73b0" else "\u660e\u5929\u7684\u5feb\u4e50\uff0c\u4eca\u5929\u9884\u7ea6",
                        color = colors.textTertiary,
                        style = typography.caption.copy(fontSize = 13.sp)
                    )
                    WelfareAmount(amount, large = true)
                    AppText(
                        when {
                            reservation != null -> "\u6709\u6548\u81f3\u4eca\u65e5\u7ed3\u675f"
                            // Shows the booked reservation's claimDate as it comes from the model,
                            // without reformatting.
                            yesterday != null -> "\u5df2\u9501\u5b9a\u5956\u52b1 · ${yesterday.claimDate} \u53ef\u9886\u53d6"
                            else -> "\u4eca\u65e5\u514d\u8d39\u9884\u7ea6\uff0c\u660e\u65e5\u9886\u53d6\u5956\u52b1"
                        },
                        color = colors.textPrimary,
                        style = typography.body
                    )

                    // The claim button stays disabled while busy or once the status is CREDITED,
                    // REJECTED or EXPIRED. Any other status, including null, leaves it clickable.
                    if (reservation != null) {
                        val label = statusLabel(status ?: "READY")
                        ActionButton(
                            label,
                            { onClaim("reservation", reservation.id) },
                            Modifier.fillMaxWidth().testTag("welfare-reservation-claim"),
                            enabled = !state.isBusy && status !in setOf("CREDITED", "REJECTED", "EXPIRED")
                        )
                    } else {
                        // Without a redeemable reservation, this button books one. It is disabled
                        // when a booking already exists, when a switch is off, or while busy.
                        ActionButton(
                            if (yesterday != null) "\u5df2\u9884\u7ea6 · \u660e\u65e5\u9886\u53d6" else "\u9884\u7ea6\u660e\u65e5\u5956\u52b1",
                            onReserve, Modifier.fillMaxWidth().testTag("welfare-reserve"),
                            enabled = canBook && !state.isBusy
                        )
                    }
                }
                // 右侧竖排文字
                Column(
                    modifier = Modifier.width(43.dp).heightIn(min = 190.dp).padding(vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    AppText("DAILY", color = colors.muted, style = typography.body.copy(fontSize = 8.sp))
                    AppText(if (reservation != null) "兑\n现" else "预\n约", color = colors.muted, style = typography.caption.copy(fontSize = 12.sp))
                    AppText("小小期待\n如约而至", color = colors.textPrimary, style = typography.body.copy(fontSize = 8.sp))
                }
            }

            // While today's reservation is redeemable, this extra row lets the user book
            // tomorrow's. It shows either the already-booked amount or the configured amount.
            if (reservation != null) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    val text = if (yesterday != null) "明日已预约 ${yesterday.amount} ${CurrencyUnit.currencyUnit()}" else "明日奖励 ${summary.reservationAmount} ${CurrencyUnit.currencyUnit()}"
                    AppText(text, color = colors.textPrimary, style = typography.body, modifier = Modifier.weight(1f))
                    ActionButton(
                        text = if (yesterday != null) "已预约" else "再约明日",
                        onClick = onReserve, variant = ButtonVariant.Ghost,
                        enabled = canBook && !state.isBusy
                    )
                }
            }
        }

        // 补给站
        if (summary.isMealEnabled || summary.isWaterEnabled ||
            summary.meals.any { it.claim != null } || summary.waters.any { it.claim != null }
        ) {
            // The station also stays visible while a feature is switched off if any of its slots
            // already carries a claim, so existing claims remain reachable.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                AppText("今日补给站", color = colors.textTertiary, style = typography.caption.copy(fontSize = 12.sp))
                AppText(summary.businessDate, color = colors.textPrimary, style = typography.body)
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each card takes weight 1f, so a single visible card fills the whole row and two
                // cards split it evenly.
                if (summary.isMealEnabled || summary.meals.any { it.claim != null }) {
                    WelfareBenefit("meal", summary.meals, state.isBusy,
                        { onClaim("meal", it) }, { selectedSlot = "meal" },
                        Modifier.weight(1f)
                    )
                }
                if (summary.isWaterEnabled || summary.waters.any { it.claim != null }) {
                    WelfareBenefit("water", summary.waters, state.isBusy,
                        { onClaim("water", it) }, { selectedSlot = "water" },
                        Modifier.weight(1f)
                    )
                }
            }
            // align here is the ColumnScope modifier, centring this one line inside the
            // start-aligned column.
            AppText(
                "\u6bcf\u4e2a\u65f6\u6bb5\u9650\u9886\u4e00\u6b21 \u00b7 \u5f53\u65e5\u6709\u6548",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = colors.textPrimary,
                style = typography.body
            )
        }

        // Pending claims from other business days are listed as buttons that open that claim.
        // Today's claims are left out here because they appear in the cards above.
        summary.pending.filter { it.businessDate != summary.businessDate }.forEach { claim: WelfareClaim ->
            val label = "${claim.name} · ${statusLabel(claim.status)}"
            ActionButton(label, { onOpen(claim.id) }, variant = ButtonVariant.Outline, enabled = !state.isBusy)
        }
    }

    // 详情弹窗
    val slotName = selectedSlot
    // selectedSlot is a delegated property and cannot be smart-cast, so its value is first copied
    // into slotName.
    if (slotName != null) {
        WelfareDialog({ selectedSlot = null }) {
            // Any value other than "meal" gets the water title, matching the slot list chosen
            // below.
            val title = when (slotName) { "meal" -> "\u5403\u996d\u8865\u8d34 \u00b7 \u4eca\u65e5\u65f6\u6bb5"; else -> "\u559d\u6c34\u8d5a\u91d1\u5e01 \u00b7 \u4eca\u65e5\u65f6\u6bb5" }
            AppText(title, color = colors.textTertiary, style = typography.caption)
            // summary is non-null here because of the earlier return.
            val slots = if (slotName == "meal") summary.meals else summary.waters
            for (slot in slots) {
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        AppText(slot.name, color = colors.textTertiary, style = typography.caption.copy(fontSize = 13.sp))
                        AppText(timeRangeLabel(slot), color = colors.textPrimary, style = typography.body)
                        // Shows the claimed amount when a claim exists, otherwise the slot's
                        // nominal amount.
                        AppText("${slot.claim?.amount ?: slot.amount} ${CurrencyUnit.currencyUnit()}", color = colors.muted, style = typography.body)
                    }
                    ActionButton(
                        statusLabel(slot.displayStatus),
                        {
                            // The dialog is closed before the claim is issued, so the result
                            // dialog driven by state.rewardClaim does not stack on top of it.
                            selectedSlot = null
                            onClaim(slotName, slot.id)
                        },
                        variant = if (slot.displayStatus == "READY") ButtonVariant.Primary else ButtonVariant.Outline,
                        enabled = !state.isBusy && slot.displayStatus in setOf("READY", "PENDING", "HELD")
                    )
                }
            }
            AppText("每个时段每天限领一次，错过不补领。", color = colors.textPrimary, style = typography.body)
            ActionButton("关闭", { selectedSlot = null }, Modifier.fillMaxWidth(), variant = ButtonVariant.Ghost)
        }
    }

    // 领取结果弹窗
    val claim = state.rewardClaim
    if (claim != null) {
        WelfareDialog(onDismiss) {
            // Each known status maps to a fixed title. For READY, the title depends on isBusy, and
            // unknown statuses share a default title.
            val title = when (claim.status) { "CREDITED" -> "\u5c0f\u6536\u83b7\uff0c\u5df2\u5230\u8d26"; "EXPIRED" -> "\u672c\u6b21\u9886\u53d6\u5df2\u8fc7\u671f"; "HELD" -> "\u5956\u52b1\u6b63\u5728\u5ba1\u6838"; "READY" -> when (if (state.isBusy) "\u6b63\u5728\u51c6\u5907" else "\u9886\u53d6\u5c1a\u672a\u5b8c\u6210") { "\u6b63\u5728\u51c6\u5907" -> "\u6b63\u5728\u51c6\u5907"; else -> "\u9886\u53d6\u5c1a\u672a\u5b8c\u6210" }; "REJECTED" -> "\u672c\u6b21\u9886\u53d6\u672a\u901a\u8fc7"; else -> "\u5956\u52b1\u6838\u9a8c\u4e2d" }
            AppText(title, color = colors.textTertiary, style = typography.caption)
            WelfareAmount(claim.amount)
            AppText(if (claim.status == "CREDITED") "${claim.name} · 奖励已到账" else "领取记录已保留，可稍后查看结果。", color = colors.textPrimary, style = typography.footnote)
            // The check action is offered only for statuses that may still change. While busy, it
            // shows a spinner and cannot be tapped.
            if (claim.status in setOf("PENDING", "READY", "HELD")) {
                ActionButton("查询领取结果", onCheck, Modifier.fillMaxWidth(), enabled = !state.isBusy, loading = state.isBusy)
            }
            ActionButton(if (claim.status == "CREDITED") "收下这份快乐" else "稍后查看", onDismiss, Modifier.fillMaxWidth(), variant = ButtonVariant.Outline)
        }
    }
}

@Composable
private fun WelfareBenefit(
    kind: String,
    slots: List<WelfareSlot>,
    busy: Boolean,
    onClaim: (String) -> Unit,
    onOpenSlots: () -> Unit,
    modifier: Modifier
) {
    // Draws one supply card for a slot list. It is shown only for the slot that pickSlot selects,
    // plus a credited-to-total counter and a button for that slot.
    val colors = AppTheme.colors
    // 当前展示的时段
    val current: WelfareSlot? = slots.takeIf { it.isNotEmpty() }?.let(::pickSlot)
    AppCard(
        modifier = modifier.testTag("welfare-$kind"),
        contentPadding = PaddingValues(11.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        val typography = AppTheme.typography
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            AppText(
                if (kind == "meal") "\u597d\u597d\u5403\u996d" else "\u8bb0\u5f97\u559d\u6c34",
                color = colors.textPrimary,
                style = typography.body
            )
            // Counts credited slots against all slots. For example, 3 slots with 1 credited shows
            // "1/3".
            AppText(
                "${slots.count { it.displayStatus == "CREDITED" }}/${slots.size}",
                color = colors.muted,
                style = typography.body
            )
        }
        // The illustration is pinned to the end and the text to the start of the same Box, so they
        // overlap instead of taking separate widths. The minimum height keeps cards of equal
        // height.
        Box(Modifier.fillMaxWidth().heightIn(min = 84.dp)) {
            WelfareArt(kind, Modifier.size(60.dp).align(Alignment.CenterEnd))
            Column(
                Modifier.align(Alignment.CenterStart),
                verticalArrangement = Arrangement.spacedBy(5.dp)
            ) {
                AppText(
                    if (kind == "meal") "\u5403\u996d\u8865\u8d34" else "\u559d\u6c34\u8d5a\u91d1\u5e01",
                    color = colors.textTertiary,
                    style = typography.caption.copy(fontSize = 13.sp)
                )
                WelfareAmount(current?.claim?.amount ?: current?.amount ?: 0)
            }
        }
        AppText(
            current?.let { "${it.name} \u00b7 ${timeRangeLabel(it)}" } ?: "\u6682\u65e0\u5f00\u653e\u65f6\u6bb5",
            modifier = Modifier.heightIn(min = 32.dp),
            color = colors.textPrimary,
            style = typography.body.copy(fontSize = 10.sp)
        )
        val label = statusLabel(current?.displayStatus ?: "DISABLED")
        // A null current yields a null status, which is not in the set, so the button is disabled
        // and its click guard never fires.
        val enabled = !busy && current?.displayStatus in setOf("READY", "PENDING", "HELD")
        ActionButton(
            label,
            { if (current != null) onClaim(current.id) },
            Modifier.fillMaxWidth(),
            if (current?.displayStatus == "READY") ButtonVariant.Primary else ButtonVariant.Outline,
            enabled = enabled
        )
        // Opens the per-slot detail dialog through the parent's selectedSlot.
        ActionButton("\u4eca\u65e5\u65f6\u6bb5", onOpenSlots, Modifier.fillMaxWidth(), ButtonVariant.Ghost)
    }
}

@Composable
private fun WelfareDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The dialog card is capped at 620dp tall. Content is laid out in the card's ColumnScope.
    Dialog(onDismissRequest = onDismiss) {
        AppCard(Modifier.fillMaxWidth().heightIn(max = 620.dp)) {
            content()
        }
    }
}

@Composable
private fun WelfareAmount(amount: Int, large: Boolean = false) {
    val colors = AppTheme.colors
    val typography = AppTheme.typography
    Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
        AppText(
            amount.toString(),
            color = colors.muted,
            style = typography.display.copy(fontSize = (if (amount > 99999) 20 else if (large) 31 else 25).sp)
        )
        AppText(
            CurrencyUnit.currencyUnit(),
            modifier = Modifier.padding(bottom = 3.dp),
            color = colors.textPrimary,
            style = typography.body
        )
    }
}

// 饭碗或水杯的小插画
@Composable
private fun WelfareArt(kind: String, modifier: Modifier) {
    // All coordinates are fractions of the canvas size, so the drawing scales with whatever size
    // the caller passes.
    val tint = AppTheme.colors.muted
    val fill = AppTheme.colors.brand
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // A faint flat oval near the bottom acts as a shadow for both drawings.
        drawOval(tint.copy(alpha = 0.08f), Offset(w * 0.12f, 0.84f * h), Size(w * 0.76f, 0.1f * h))
        if (kind == "meal") {
            val bowl = Path()
            // The bowl is a flat rim at 42% height closed by a cubic curve whose control points
            // sit at 92% height, giving a rounded base.
            bowl.moveTo(w * 0.12f, h * 0.42f)
            bowl.lineTo(0.88f * w, h * 0.42f)
            bowl.cubicTo(w * 0.85f, h * 0.92f, w * 0.15f, h * 0.92f, w * 0.12f, h * 0.42f)
            bowl.close()
            drawPath(bowl, tint.copy(alpha = 0.65f))
            // The rim is drawn as a brand-filled oval and then stroked again in the tint, so it
            // has an outline.
            drawOval(fill, Offset(w * 0.12f, h * 0.32f), Size(w * 0.76f, h * 0.18f))
            drawOval(tint, Offset(w * 0.12f, h * 0.32f), Size(w * 0.76f, h * 0.18f), style = Stroke(2.dp.toPx()))
            // Three steam strokes start at 35%, 52% and 69% of the width and lean 5% of the width
            // to the right as they rise from 24% to 8% height.
            for (i in 0 until 3) {
                val x = (i * 0.17f + 0.35f) * w
                drawLine(
                    tint.copy(alpha = 0.5f),
                    Offset(x, 0.24f * h),
                    Offset(x + 0.05f * w, 0.08f * h),
                    strokeWidth = 2.dp.toPx()
                )
            }
        } else {
            val cup = Path()
            // The cup tapers from 25%–75% of the width at the top to 33%–67% at 80% height and has
            // a curved bottom. It is filled faintly, then outlined.
            cup.moveTo(0.25f * w, 0.14f * h)
            cup.lineTo(0.75f * w, 0.14f * h)
            cup.lineTo(w * 0.67f, h * 0.8f)
            cup.quadraticTo(w * 0.5f, 0.89f * h, w * 0.33f, h * 0.8f)
            cup.close()
            drawPath(cup, tint.copy(alpha = 0.13f))
            drawPath(cup, tint, style = Stroke(2.dp.toPx()))
            val water = Path()
            // The water surface curves upward toward 34% height at its centre and then follows the
            // cup's lower edge, so it sits inside the outline.
            water.moveTo(0.29f * w, 0.44f * h)
            water.quadraticTo(w * 0.5f, 0.34f * h, 0.71f * w, 0.44f * h)
            water.lineTo(w * 0.67f, h * 0.8f)
            water.quadraticTo(w * 0.5f, 0.88f * h, w * 0.33f, h * 0.8f)
            water.close()
            drawPath(water, tint.copy(alpha = 0.55f))
            // Two small brand-coloured circles are drawn inside the water.
            drawCircle(fill, w * 0.025f, Offset(0.46f * w, 0.64f * h))
            drawCircle(fill, w * 0.02f, Offset(0.57f * w, 0.72f * h))
        }
    }
}

/**
 * Keeps the first five characters of each formatted time and joins them with an en dash. For
 * example, if formatTime returned "08:30:00" and "10:00:00", the label would be "08:30–10:00".
 */
private fun timeRangeLabel(slot: WelfareSlot): String =
    DateFormatter.formatTime(slot.startsAt).take(5) + "\u2013" + DateFormatter.formatTime(slot.endsAt).take(5)
