/*
 * Renders the daily sign-in rewards screen from a SignInState, which is only read here; every
 * action goes back to the caller through onSign and onMakeup. The status days are split into pages
 * of seven, and one page is shown at a time in a card that overlaps a header illustration.
 * SignInDateCell draws each day and picks its label in a fixed priority order. formatMonthDay
 * turns a day's date into a short month-day label for both the cells and the error text. While a
 * sign-in or make-up is running, paging, day taps and the sign button are all disabled.
 */
package app.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

import app.config.CurrencyUnit
import com.ad.app.R
import app.model.SignInDay
import app.ui.components.AppButton
import app.ui.components.ConfiguredIcon
import app.ui.components.AppIcons
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.AppBlockButton
import app.ui.components.appClickable
import app.ui.components.formatPlain
import app.ui.theme.AppTheme

// 签到奖励页：顶部插画 + 签到进度卡片 + 日期格子 + 签到按钮 + 小贴士。
@Composable
fun SignInRewardsContent(
  state: SignInState,
  onSign: () -> Unit,
  onMakeup: (String) -> Unit,
) {
  // Nothing is emitted until status is present, so a null status shows neither the card nor the
  // tips. Days are cut into pages in list order: 21 days give three pages of 7, and 10 days give
  // pages of 7 and 3.
  val status = state.status ?: return
  val colors = AppTheme.colors
  val allWeeks = status.days.chunked(7)
  // 进入页面时定位到「今天所在周」，找不到时停在第一页。
  val initialWeekPage = rememberSaveable(status.today, status.days.lastOrNull()?.date) {
    // indexOfFirst returns -1 when today is on no page, and coerceAtLeast turns that into page 0.
    // If today is the 15th of 21 days, the page index is 2 and the pager shows "3 / 3". The saved
    // page resets whenever today or the last day's date changes.
    mutableIntStateOf(
      allWeeks.indexOfFirst { page -> page.any { it.date == status.today } }
        .coerceAtLeast(0)
    )
  }
  var weekPage by initialWeekPage
  // Clamping keeps the lookup inside the existing pages. With zero pages the range is 0..0,
  // getOrNull gives null, and orEmpty yields an empty list, which triggers the unavailable message
  // further down.
  val defaultWeekDays = allWeeks
    .getOrNull(weekPage.coerceIn(0, (allWeeks.size - 1).coerceAtLeast(0)))
    .orEmpty()

  // 签到或补签进行中时禁用翻页、补签与签到按钮。
  val busy = state.isSigning || state.makingUpDate != null

  // Box stacks its children, so the card column drawn later sits on top of the 180dp header.
  Box(modifier = Modifier.fillMaxWidth()) {
    BoxWithConstraints(
      modifier = Modifier
        .fillMaxWidth()
        .height(180.dp)
        .background(colors.headerBackground)
    ) {
      // Screens narrower than 360dp get the smaller title size, so the two-line title fits in 68%
      // of the width.
      val titleSize = if (maxWidth < 360.dp) 25.sp else 29.sp
      Column(
        modifier = Modifier
          .padding(start = 22.dp, top = 24.dp)
          .fillMaxWidth(fraction = 0.68f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // isFull is checked before hasNext, so a completed bonus always shows the first title,
        // whatever hasNext is.
        val title = when {
          status.bonus.isFull -> "坚持有回报\n每天有收获"
          status.bonus.hasNext -> "每天来签到\n第 ${status.bonus.days} 天有惊喜"
          else -> "每日来签到\n收获小美好"
        }
        AppText(
          text = title,
          color = colors.headerTitle,
          style = AppTheme.type.title.copy(
            fontSize = titleSize,
            fontWeight = FontWeight.Bold,
            lineHeight = 36.sp,
          ),
        )
        Spacer(Modifier.height(8.dp))
        AppText(
          text = "连续签到，积累每一天的小收获",
          color = colors.headerSubtitle,
          style = AppTheme.type.body,
        )
      }

      // The illustration takes 38% of the width, capped at 148dp: 360dp gives about 137dp, and
      // 400dp would give 152dp, so it is capped.
      Image(
        painter = painterResource(id = R.drawable.sign_in_illustration),
        contentDescription = null,
        modifier = Modifier
          .align(Alignment.TopEnd)
          .padding(top = 8.dp, end = 8.dp)
          .size((maxWidth * 0.38f).coerceAtMost(148.dp)),
      )
    }

    // A top padding of 156dp against a 180dp header makes the card overlap the header's bottom
    // 24dp.
    Column(
      modifier = Modifier
        .fillMaxWidth()
        .padding(start = 14.dp, top = 156.dp, end = 14.dp)
    ) {
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(20.dp))
          .background(colors.cardBackground)
          .border(width = 1.dp, color = colors.cardBorder, shape = RoundedCornerShape(20.dp))
          .padding(horizontal = 14.dp, vertical = 20.dp)
      ) {
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Column(
            modifier = Modifier.weight(1f),
          ) {
            AppText(
              text = "我的签到进度",
              color = colors.textSecondary,
              style = AppTheme.type.body,
            )
            Row(
              horizontalArrangement = Arrangement.spacedBy(5.dp),
              verticalAlignment = Alignment.Bottom,
            ) {
              AppText(text = "已连续", color = colors.textPrimary, style = AppTheme.type.bodySmall)
              AppText(
                text = status.continuousDays.toString(),
                color = colors.primary,
                style = AppTheme.type.headline,
              )
              AppText(text = "天", color = colors.textPrimary, style = AppTheme.type.bodySmall)
            }
          }

          // With days 7 and continuousDays 4 this reads "再签 3 天领奖". coerceAtLeast(0) stops a
          // negative count when the streak already exceeds the bonus length.
          val sub = when {
            !status.bonus.hasNext -> "坚持每天签到"
            status.bonus.isFull -> "${status.bonus.days}天惊喜已达成"
            else -> "再签 ${(status.bonus.days - status.continuousDays).coerceAtLeast(0)} 天领奖"
          }
          AppText(
            text = sub,
            modifier = Modifier
              .background(colors.primaryLight, CircleShape)
              .padding(horizontal = 9.dp, vertical = 6.dp),
            color = colors.primary,
            style = AppTheme.type.caption,
          )
        }

        Spacer(Modifier.height(16.dp))

        // The pager appears only with two or more pages. Each button is enabled only while a step
        // in its direction stays within 0..lastIndex, so weekPage cannot leave the page range
        // through these buttons.
        if (allWeeks.size > 1) {
          Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
          ) {
            AppButton(
              text = "较早日期",
              onClick = { weekPage -= 1 },
              style = ButtonStyle.Quiet,
              size = ButtonSize.Sm,
              enabled = weekPage > 0 && !busy,
            )
            AppText(
              text = "${weekPage + 1} / ${allWeeks.size}",
              modifier = Modifier.weight(1f),
              color = colors.textSecondary,
              style = AppTheme.type.body,
              textAlign = TextAlign.Center,
            )
            AppButton(
              text = "较近日期",
              onClick = { weekPage += 1 },
              style = ButtonStyle.Quiet,
              size = ButtonSize.Sm,
              enabled = weekPage < allWeeks.lastIndex && !busy,
            )
          }
        }

        // 前六天每行三格，第七天单独占一整行。
        defaultWeekDays.take(6).chunked(3).forEach { row ->
          Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
          ) {
            // A short row, such as the last day of a four-day page, gets a single weight-1 cell
            // that fills the whole row. IntrinsicSize.Min together with fillMaxHeight makes every
            // cell in a row as tall as the tallest one.
            row.forEach { day ->
              SignInDateCell(
                day = day,
                state = state,
                isDisabled = busy,
                modifier = Modifier
                  .weight(1f)
                  .fillMaxHeight(),
                compact = false,
                onClick = { onMakeup(day.date) },
              )
            }
          }
          Spacer(Modifier.height(8.dp))
        }

        // The seventh day uses the compact full-width layout. A page with six or fewer days shows
        // no such row.
        defaultWeekDays.getOrNull(6)?.let { day ->
          SignInDateCell(
            day = day,
            state = state,
            isDisabled = busy,
            modifier = Modifier.fillMaxWidth(),
            compact = true,
            onClick = { onMakeup(day.date) },
          )
        }

        if (defaultWeekDays.isEmpty()) {
          AppText(
            text = "日期信息暂不可用，请刷新重试",
            color = colors.textSecondary,
            style = AppTheme.type.subtitle,
          )
        }

        // The error block appears only when the failed date is on the current page and that day is
        // still unsigned and can still be made up. Paging away, or a later successful sign, hides
        // it even while makeupError is set.
        val failedDay = defaultWeekDays.firstOrNull {
          it.date == state.makeupErrorDate && it.canMakeup && !it.isSigned
        }
        if (failedDay != null) {
          val makeupError = state.makeupError
          if (makeupError != null) {
            // The polite live region lets accessibility services announce the error when it
            // appears, without cutting off current speech.
            Column(
              modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
              verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
              AppText(
                text = "${formatMonthDay(failedDay.date)}补签暂未完成",
                color = colors.error,
                style = AppTheme.type.subtitle,
              )
              AppText(
                text = makeupError,
                color = colors.error,
                style = AppTheme.type.body,
              )
            }
          }
        }

        if (status.bonus.hasNext) {
          Spacer(Modifier.height(12.dp))
          AppText(
            text = "连签${status.bonus.days}天额外随机 ${status.bonus.minReward.formatPlain()}" +
              "–${status.bonus.maxReward.formatPlain()} ${CurrencyUnit.displayName()}",
            color = colors.primary,
            style = AppTheme.type.body,
          )
          // Only these settlement values produce a note. Any other value, including null, adds
          // nothing under the bonus line.
          when (status.bonus.settlementStatus) {
            "PAID" -> AppText(
              text = "本段额外奖励已到账，可在账户流水中查看",
              color = colors.textSecondary,
              style = AppTheme.type.body,
            )
            "PENDING" -> AppText(
              text = "本段额外奖励待风控复核",
              color = colors.textSecondary,
              style = AppTheme.type.body,
            )
            "CANCELLED", "ZERO", "REJECTED" -> AppText(
              text = "本段奖励已结算，本次未实发",
              color = colors.textSecondary,
              style = AppTheme.type.body,
            )
            else -> Unit
          }
        }

        Spacer(Modifier.height(16.dp))

        // The order sets precedence: an in-flight sign shows first, then already-signed. With days
        // 7 and continuousDays 6, the next sign completes the run, so the label names day 7.
        val signLabel = when {
          state.isSigning -> "签到中…"
          status.isSignedToday -> "今日已签到"
          status.bonus.hasNext && !status.bonus.isFull &&
            status.continuousDays + 1 == status.bonus.days ->
            "立即签到 · 开启第 ${status.bonus.days} 天惊喜"
          else -> "立即签到"
        }
        // onSign is passed through unchanged. The button is disabled while busy or after today is
        // signed.
        AppBlockButton(
          text = signLabel,
          onClick = onSign,
          enabled = !busy && !status.isSignedToday,
        )

        Spacer(Modifier.height(9.dp))

        // Before signing, this line shows status.todayReward, the same value the today cell shows
        // for an unsigned today.
        AppText(
          text = if (status.isSignedToday) {
            "今天的坚持已记录，明天继续"
          } else {
            "今日预计领取 ${status.todayReward.formatPlain()} ${CurrencyUnit.displayName()} · 每天签到一次"
          },
          color = colors.textSecondary,
          style = AppTheme.type.body,
        )
      }
    }
  }

  // This column sits outside the Box, so it is emitted after the card as a sibling within whatever
  // layout calls this composable.
  Column(
    modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    AppText(
      text = "签到小贴士",
      color = colors.textTitle,
      style = AppTheme.type.subtitle,
    )
    // The tip's second sentence is chosen by hasNext and appended with + to the shared first
    // sentence.
    AppText(
      text = "漏签时直接点击对应日期补签，需先成功展示一次广告。" + if (status.bonus.hasNext) {
        "每段连签满${status.bonus.days}天额外结算一次，断签后重新累计。"
      } else {
        "每日奖励按真实连签阶梯发放。"
      },
      color = colors.textSecondary,
      style = AppTheme.type.body,
    )
    AppText(
      text = "奖励以实际到账记录为准，补签不改写已发历史金额。",
      color = colors.textSecondary,
      style = AppTheme.type.body,
    )
  }
}

/**
 * Renders one day as a full card or, when compact, as a row with a trailing illustration. A tap is
 * wired only when the day can be made up and the screen is not busy, and it runs only the given
 * onClick. The status label follows a fixed priority: an in-flight make-up for this date wins,
 * then made-up, signed, a retry after a failed make-up, available make-up, today, missed, and
 * otherwise pending.
 */
@Composable
fun SignInDateCell(
  day: SignInDay,
  state: SignInState,
  isDisabled: Boolean,
  modifier: Modifier,
  compact: Boolean = false,
  onClick: () -> Unit,
) {
  val colors = AppTheme.colors
  val canClick = day.canMakeup && !isDisabled

  val isToday = day.date == state.status?.today
  // A failure needs both a matching error date and a non-null message. Otherwise a make-up day
  // shows the plain make-up label.
  val isMakeupFailed = state.makeupErrorDate == day.date && state.makeupError != null

  val stateLabel = when {
    state.makingUpDate == day.date -> "补签中…"
    day.isMakeup -> "已补签"
    day.isSigned -> "已签到"
    day.canMakeup && isMakeupFailed -> "点击重试"
    day.canMakeup -> "点击补签"
    isToday -> "今天"
    day.isMissed -> "漏签"
    else -> "待签到"
  }

  val dateLabel = formatMonthDay(day.date)
  val shape = RoundedCornerShape(12.dp)
  val bgColor = if (isToday) colors.primaryLight else colors.surface
  // Today gets a solid border and make-up days get a dashed one drawn behind the content, so a day
  // that is both shows both outlines.
  val cellModifier = modifier
    .clip(shape)
    .background(bgColor)
    .then(if (isToday) Modifier.border(1.dp, colors.border, shape) else Modifier)
    .then(
      if (day.canMakeup) Modifier.drawBehind {
        // The dash pattern alternates 4dp drawn with 3dp gaps, matching the 12dp corner radius of
        // the clip shape.
        drawRoundRect(
          color = colors.border,
          cornerRadius = CornerRadius(12.dp.toPx()),
          style = Stroke(
            width = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
          ),
        )
      } else Modifier
    )
    .semantics(mergeDescendants = true) {
      // Merging descendants makes screen readers read the cell as one item, such as the date label
      // followed by "已签到", instead of separate texts.
      contentDescription = "$dateLabel，$stateLabel"
    }
    .then(
      if (canClick) Modifier.appClickable(role = Role.Button, onClick = onClick) else Modifier
    )
    .heightIn(min = if (compact) 84.dp else 116.dp)
    .padding(horizontal = 8.dp, vertical = 10.dp)

  // The shared content keeps both layouts' texts identical. Only the non-compact layout adds the
  // icon circle.
  val content: @Composable () -> Unit = {
    AppText(
      text = dateLabel,
      color = colors.textTitle,
      style = AppTheme.type.body,
    )
    if (!compact) {
      Box(
        modifier = Modifier
          .size(28.dp)
          .background(colors.primaryLight, CircleShape),
        contentAlignment = Alignment.Center,
      ) {
        // canMakeup is checked before isSigned, so a day flagged for both shows the make-up icon.
        val icon = when {
          day.canMakeup -> AppIcons.makeup
          day.isSigned -> AppIcons.done
          else -> AppIcons.calendar
        }
        ConfiguredIcon(
          imageVector = icon,
          contentDescription = null,
          modifier = Modifier.size(16.dp),
          tint = colors.primary,
        )
      }
    }
    // 今天尚未签到时显示今日预计奖励。
    val reward = if (isToday && !day.isSigned) state.status?.todayReward ?: day.reward else day.reward
    AppText(
      text = "${reward.formatPlain()} ${CurrencyUnit.displayName()}",
      color = colors.textPrimary,
      style = AppTheme.type.label.copy(fontWeight = FontWeight.Bold),
    )
    AppText(
      text = stateLabel,
      color = if (day.canMakeup) colors.primary else colors.textSecondary,
      style = AppTheme.type.caption,
    )
  }

  // The compact row gives its text column weight 1, so the 72dp image always keeps its size at the
  // trailing edge.
  if (compact) {
    Row(
      modifier = cellModifier,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        content()
      }
      Image(
        painter = painterResource(id = R.drawable.sign_in_illustration),
        contentDescription = null,
        modifier = Modifier.size(72.dp),
      )
    }
  } else {
    Column(
      modifier = cellModifier,
      verticalArrangement = Arrangement.spacedBy(5.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      content()
    }
  }
}

/**
 * LocalDate.parse reads ISO year-month-day text, and the month and day are printed without leading
 * zeros. Any string that fails to parse is returned unchanged.
 */
fun formatMonthDay(dateStr: String): String = runCatching {
  val date = LocalDate.parse(dateStr)
  "${date.monthValue}月${date.dayOfMonth}日"
}.getOrDefault(dateStr)
