/*
 * The daily sign-in screen: the header, then under pull-to-refresh the rewards card with its day
 * cells and sign button, the status section with the ladder, and the month calendar with month
 * shifting. A tapped make-up day starts the make-up at once; the rules open in a sheet. Until the
 * first status arrives the page shows a spinner or the load error with its retry, and a message
 * from the state is shown once and then consumed.
 */
package app.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.model.SignInCalendar
import app.model.SignInDay
import app.ui.components.AppBottomSheet
import app.ui.components.AppButton
import app.ui.components.AppCard
import app.ui.components.AppLoadingBlock
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.ButtonSize
import app.ui.components.ButtonStyle
import app.ui.components.ErrorState
import app.ui.components.LocalAppMessage
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.components.appClickable
import app.ui.components.formatPlain
import app.ui.theme.AppTheme

/**
 * Besides the state passed in, the screen keeps two local values. One is the tapped make-up day,
 * which lives only until the effect below hands it on. The other is whether the rules sheet is
 * open.
 */
@Composable
fun CalendarScreen(
    state: SignInState,
    onBackClick: () -> Unit,
    onRefresh: () -> Unit,
    onCheckIn: () -> Unit,
    onMakeUpSignIn: (String) -> Unit,
    onSelectDate: (Int) -> Unit,
    onRefreshSummary: () -> Unit,
    onLoadInitialData: () -> Unit,
    onSignSuccessConsumed: () -> Unit,
) {
    val notify = LocalAppMessage.current
    // Each new non-null message is shown once. onSignSuccessConsumed then clears it so
    // recomposition does not repeat it.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        notify.show(message)
        onSignSuccessConsumed()
    }
    val selectedDate = remember { mutableStateOf<String?>(null) }
    val showRules = remember { mutableStateOf(false) }
    // "漏签时直接点击对应日期补签": a picked day starts its make-up, then the pick is cleared.
    LaunchedEffect(selectedDate.value) {
        val date = selectedDate.value ?: return@LaunchedEffect
        // The pick is cleared before starting the make-up, so the key returns to null. A later tap
        // on the same day therefore changes the key again and starts another make-up.
        selectedDate.value = null
        onMakeUpSignIn(date)
    }
    Column(Modifier.fillMaxSize()) {
        AppNavBar(title = "每日签到", modifier = Modifier.testTag("sign-in.header"), onBack = onBackClick)
        val status = state.status
        // The load error only replaces the page while no status has arrived. Once a status exists,
        // the content stays and refresh failures do not hide it.
        when {
            status == null && state.loadError != null -> ErrorState(state.loadError, onLoadInitialData)
            status == null -> AppLoadingBlock(label = "加载中")
            else -> RefreshBox(state.isRefreshing, onRefresh, Modifier.weight(1f).fillMaxWidth()) {
                ScrollColumn(Modifier.fillMaxSize().testTag("sign-in.content")) {
                    // SignInScreenContent returns a block that is run in this column's scope. It
                    // is given selectedDate and showRules, so its day cells and rules link write
                    // the same state this screen reacts to.
                    SignInScreenContent(state, onCheckIn, selectedDate, status, showRules)(this)
                    Spacer(Modifier.height(12.dp))
                    // onSelectDate receives the month shift, -1 or 1, and onRefreshSummary is the
                    // calendar's retry. A tapped calendar day goes through selectedDate, like a
                    // tapped cell in the rewards card.
                    MonthCalendar(state, onSelectDate, onRefreshSummary) { selectedDate.value = it }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
    val status = state.status
    // The sheet needs the status for its text. If the status becomes null the sheet disappears,
    // while showRules stays true.
    if (showRules.value && status != null) {
        AppBottomSheet(onDismiss = { showRules.value = false }, title = "签到规则", testTag = "sign-in.rules") {
            val rules = buildList {
                // Each ladder entry becomes "第N天" with its formatted amount, with N counted from
                // 1, all joined with "，".
                add("每天可签到一次，连续签到按阶梯领取奖励：" +
                    status.ladder.mapIndexed { i, coin -> "第${i + 1}天 ${coin.formatPlain()}" }.joinToString("，") + "。")
                add("断签后连签天数从第 1 天重新累计。")
                // The make-up rule only appears when makeupDays is above zero, and the bonus rule
                // only when bonus.hasNext is set.
                if (status.makeupDays > 0) add("近 ${status.makeupDays} 天内的漏签日可补签，补签前需完整观看一次广告。")
                if (status.bonus.hasNext) {
                    add("连签满 ${status.bonus.days} 天额外随机获得 ${status.bonus.minReward.formatPlain()}–${status.bonus.maxReward.formatPlain()}。")
                }
                add("奖励以钱包流水的实际到账为准。")
            }
            rules.forEach { AppText(it, color = AppTheme.colors.textSecondary, style = AppTheme.type.body) }
            Spacer(Modifier.height(12.dp))
            // The rules content block is run in the sheet's scope and closes the sheet through the
            // callback it is given.
            SignInRulesSheetContent { showRules.value = false }(this)
        }
    }
}

/**
 * The month from the calendar endpoint: its title with the previous and next month (no later than
 * the current one), the weekday row, and one cell a day that marks signed, made-up and missed days;
 * a day that can be made up is tapped like its cell in the rewards card.
 */
@Composable
private fun MonthCalendar(state: SignInState, onShift: (Int) -> Unit, onRetry: () -> Unit, onMakeup: (String) -> Unit) {
    val colors = AppTheme.colors
    val calendar = state.calendar
    // While the calendar loads, a sign-in runs or a make-up is in progress, the month buttons and
    // the day taps are disabled.
    val busy = state.isCalendarLoading || state.isSigning || state.makingUpDate != null
    AppCard(Modifier.padding(horizontal = 20.dp), testTag = "sign-in.calendar", verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            AppButton("上个月", { onShift(-1) }, style = ButtonStyle.Quiet, size = ButtonSize.Sm, enabled = !busy)
            // A year of 0 from getYearOrCurrent shows the generic "签到日历" title instead of a year
            // and month.
            AppText(
                if (state.getYearOrCurrent() == 0) "签到日历" else "${state.getYearOrCurrent()}年${state.getMonthOrCurrent()}月",
                Modifier.weight(1f),
                color = colors.textTitle,
                style = AppTheme.type.subtitle,
                textAlign = TextAlign.Center,
            )
            // The next-month button also stays disabled while the shown month is the current one.
            AppButton("下个月", { onShift(1) }, style = ButtonStyle.Quiet, size = ButtonSize.Sm, enabled = !busy && !state.isYearMonthCurrent)
        }
        when {
            // A loaded calendar takes priority, so an error only shows when no month is there yet.
            calendar != null -> MonthGrid(calendar, state.status?.today, state.makingUpDate, !busy, onMakeup)
            state.calendarError != null -> ErrorState(state.calendarError, onRetry)
            else -> AppLoadingBlock()
        }
        // A failed make-up of a day outside the rewards card's days is told here.
        val failedDate = state.makeupErrorDate
        // The `== true` makes a null status or null days hide the line. Otherwise it shows only
        // when both the failed date and its error are set and no rewards-card day has that date.
        if (failedDate != null && state.makeupError != null && state.status?.days?.none { it.date == failedDate } == true) {
            AppText("${formatMonthDay(failedDate)}补签暂未完成：${state.makeupError}", color = colors.error, style = AppTheme.type.body)
        }
    }
}

@Composable
private fun MonthGrid(calendar: SignInCalendar, today: String?, makingUpDate: String?, enabled: Boolean, onMakeup: (String) -> Unit) {
    val colors = AppTheme.colors
    Row(Modifier.fillMaxWidth()) {
        // The weekday header starts on Sunday, matching firstDayWeekday where Sunday is 0.
        listOf("日", "一", "二", "三", "四", "五", "六").forEach {
            AppText(it, Modifier.weight(1f), color = colors.textSecondary, style = AppTheme.type.caption, textAlign = TextAlign.Center)
        }
    }
    // The first day's weekday (Sunday 0) leaves that many blank cells before it.
    val cells: List<SignInDay?> = List(calendar.firstDayWeekday) { null } + calendar.days
    // The cells are cut into weeks of seven, and getOrNull fills the short last week with empty
    // boxes. For example, firstDayWeekday 3 with 31 days gives 34 cells: four full weeks, then a
    // week of six days and one empty box.
    cells.chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) {
            for (i in 0 until 7) {
                val day = week.getOrNull(i)
                Box(Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                    // Today and the day being made up are found by comparing the date strings with
                    // the status's today and the state's makingUpDate.
                    if (day != null) DayMark(day, day.date == today, day.date == makingUpDate, enabled) { onMakeup(day.date) }
                }
            }
        }
    }
}

@Composable
private fun DayMark(day: SignInDay, isToday: Boolean, makingUp: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val colors = AppTheme.colors
    // Only one mark is shown per day: a make-up wins over signed, and signed wins over missed.
    val mark = when {
        day.isMakeup -> "补"
        day.isSigned -> "✓"
        day.isMissed -> "漏"
        else -> ""
    }
    // The spoken label lists a running make-up first and "点击补签" before "漏签", so a missed day that
    // can still be made up is announced as tappable.
    val label = when {
        makingUp -> "补签中…"
        day.isMakeup -> "已补签"
        day.isSigned -> "已签到"
        day.canMakeup -> "点击补签"
        day.isMissed -> "漏签"
        isToday -> "今天"
        else -> "未签到"
    }
    Column(
        Modifier
            .padding(2.dp)
            .background(if (day.isSigned) colors.primaryLight else if (isToday) colors.surface else colors.cardBackground, CircleShape)
            .semantics(mergeDescendants = true) { contentDescription = "${formatMonthDay(day.date)}，$label" }
            .then(if (day.canMakeup && enabled) Modifier.appClickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AppText(day.day.toString(), color = if (isToday) colors.primary else colors.textPrimary, style = AppTheme.type.body)
        if (mark.isNotEmpty()) {
            AppText(mark, color = if (day.isMissed) colors.textSecondary else colors.primary, style = AppTheme.type.caption)
        }
    }
}
