/*
 * Draws a leaderboard screen from a LeaderboardState. LeaderboardScreen connects a view model's
 * state and actions to LeaderboardContent and refreshes the data each time the screen resumes.
 * LeaderboardContent stacks a nav bar, one lazy list and a "mine" bar pinned below the list. The
 * LazyListScope helpers fill the list in a fixed order: kind pills, intro panel, period pills,
 * optional rules, meta row, then a loading, error or result section. Results split into a podium
 * for the top three, keyed rows for the rest and a load-more footer, and scores get digit grouping
 * from formatScore.
 */
package leaderboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.config.CurrencyUnit
import app.model.LeaderboardEntry
import app.model.LeaderboardPage
import app.model.LeaderboardKind
import app.model.LeaderboardPeriod
import app.ui.theme.AppColors
import app.ui.theme.AppTheme
import app.ui.components.ActionButton
import app.ui.components.AvatarView
import app.ui.components.AppButtonKind
import app.ui.components.AppCard
import app.ui.components.AppIcon
import app.ui.components.AppIconButton
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.FilterPill
import app.ui.components.AppText
import app.ui.components.Panel
import app.ui.components.RefreshBox
import app.ui.components.contentWidth
import java.text.NumberFormat
import java.util.Locale

/**
 * Entry point bound to the view model. Filter changes and paging go through the view model, which
 * is expected to publish a new state that recomposes LeaderboardContent.
 */
@Composable
internal fun LeaderboardScreen(vm: LeaderboardViewModel, onBack: () -> Unit, onParticipate: () -> Unit) {
    val lifecycle = LocalLifecycleOwner.current

    // Keyed on the lifecycle owner and the view model, so a new owner or view model restarts the
    // collection. repeatOnLifecycle runs the block each time the screen reaches RESUMED and
    // cancels it when the screen drops below that state, so coming back from another screen calls
    // refresh again. The coroutine stays suspended here until the lifecycle is destroyed.
    LaunchedEffect(lifecycle, vm) {
        lifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            vm.refresh()
        }
    }

    // onPeriod receives a LeaderboardKind and passes it as setFilter's first argument. onBoard
    // passes a LeaderboardPeriod through the named tab parameter, so each pill row changes only
    // its own filter.
    LeaderboardContent(
        state = vm.state,
        onRefresh = vm::refresh,
        onMore = vm::more,
        onPeriod = { vm.setFilter(it) },
        onBoard = { vm.setFilter(tab = it) },
        onBack = onBack,
        onParticipate = onParticipate,
    )
}

/**
 * Apart from the scroll position and the rules toggle, this holds no state, so it can be driven by
 * any LeaderboardState. Every callback defaults to a no-op.
 */
@Composable
fun LeaderboardContent(
    state: LeaderboardState,
    onRefresh: () -> Unit = {},
    onMore: () -> Unit = {},
    onPeriod: (LeaderboardKind) -> Unit = {},
    onBoard: (LeaderboardPeriod) -> Unit = {},
    onBack: () -> Unit = {},
    onParticipate: () -> Unit = {},
) {
    val colors = AppTheme.colors
    val list = state.data
    val period = state.kind
    val tab = state.tab
    // The income period uses CurrencyUnit.incomeLabel as its caption instead of its own label. The same
    // string feeds the meta row and the bottom "mine" bar.
    val panel = if (period == LeaderboardKind.Income) CurrencyUnit.incomeLabel else period.unit
    // Kept across recompositions so the effect below can move it back to the top.
    val scrollKey = rememberLazyListState()
    // Whether the rules panel is open. It is local UI state, kept with remember rather than in the
    // view model, so it is not saved when the screen is recreated.
    var rules by remember { mutableStateOf(false) }

    // Jumps back to the first item whenever the kind or period filter changes, so a new board
    // never opens at the previous board's scroll position. It also runs once on first composition.
    LaunchedEffect(period, tab) {
        scrollKey.scrollToItem(0)
    }

    Column(Modifier.fillMaxSize().testTag("leaderboard-screen"), Arrangement.Top, Alignment.Start) {
        AppNavBar(
            title = "排行榜",
            onBack = onBack,
        ) {
            // Toggles the rules panel. The collapse button inside the panel sets the same flag
            // back to false.
            AppIconButton(
                icon = AppIcons.EnterArrow,
                contentDescription = "排行榜规则",
                onClick = { rules = !rules },
            )
        }

        // A denied state ends the column right after the nav bar. Neither the list,
        // pull-to-refresh nor the mine bar appears, so no board data is shown.
        if (state.denied) {
            LeaderboardDeniedCard(onBack)
            return@Column
        }

        // weight(1f) gives the list all the height left after the nav bar, which keeps
        // LeaderboardMine pinned at the bottom instead of scrolling with the entries.
        RefreshBox(
            refreshing = state.refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            // Every item key in this list must be unique, the fixed strings and the entry keys
            // alike, because the lazy list rejects duplicate keys.
            LazyColumn(
                state = scrollKey,
                modifier = Modifier.contentWidth().testTag("leaderboard-list"),
                contentPadding = PaddingValues(horizontal = AppTheme.spacing.screen),
                verticalArrangement = Arrangement.Top,
            ) {
                showTabs(state, onPeriod, colors)

                showHero(colors, list, state)

                showBoards(state, onBoard)

                // The rules item is added only while open. Passing rules in lets the collapse
                // button flip the current value.
                if (rules) showRules(colors, list, rules) { rules = it }

                showMeta(state, panel, colors, list)

                // The order of checks matters. Loading wins, so the spinner replaces the results
                // even when an older page exists. Only when not loading does a null page mean a
                // failure. When a page is present, an error appears as a notice above the stale
                // results instead of replacing them.
                when {
                    state.loading -> {
                        item("loading") { Loading() }
                    }
                    list == null -> {
                        item("error") { LeaderboardError(state) }
                    }
                    else -> {
                        val msg = state.error
                        if (msg != null) {
                            item("refresh-error") { LeaderboardNotice(msg, colors) }
                        }

                        // An empty page shows the participate card and skips the podium, rows and
                        // pagination entirely.
                        if (list.items.isEmpty()) {
                            item("empty") { LeaderboardEmptyCard(onParticipate) }
                        } else {
                            item("podium") { LeaderboardPodium(list.podium, state.kind) }

                            // The heading is added only when rows follow the podium. For example,
                            // a board with three entries shows the podium and the pagination
                            // footer with no heading.
                            if (list.rest.isNotEmpty()) {
                                showHeader(colors, state)
                            }

                            showPage(list, state)

                            showPagination(list, state, onMore)
                        }
                    }
                }
            }
        }

        // Sits outside the list so it stays visible while scrolling. With no page loaded, mine is
        // null and the limit falls back to 100, which LeaderboardMine does not read in that case.
        LeaderboardMine(list?.mine, list?.rankLimit ?: 100, panel)
    }
}

/**
 * Emits one "tabs" item with a pill per LeaderboardKind, each weighted equally so the row splits
 * its width evenly; the selected pill is the one equal to state.kind. For the income kind, the
 * same item also carries a caption panel, so the panel appears and disappears with the filter
 * without adding an item key.
 */
fun LazyListScope.showTabs(state: LeaderboardState, onPeriod: (LeaderboardKind) -> Unit, colors: AppColors) {
    item("tabs") {
        Row(Modifier.padding(bottom = AppTheme.spacing.compact), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            LeaderboardKind.entries.forEach {
                FilterPill(
                    selected = it == state.kind,
                    text = it.label,
                    onClick = { onPeriod(it) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        if (state.kind == LeaderboardKind.Income) {
            Panel(Modifier.fillMaxWidth().padding(bottom = AppTheme.spacing.compact).testTag("leaderboard-income-box")) {
                Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                        AppText(
                            text = "团队期间收益",
                            color = colors.warmDeep,
                            style = AppTheme.typography.bodyStrong,
                        )
                        AppText(
                            text = CurrencyUnit.incomeLabel,
                            color = colors.muted,
                            style = AppTheme.typography.small,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Intro panel headed by the selected period's label, with a note from leaderNote. That note gets
 * the page, which is null before the first load.
 */
fun LazyListScope.showHero(colors: AppColors, list: LeaderboardPage?, state: LeaderboardState) {
    item("intro") {
        Panel(Modifier.fillMaxWidth().padding(bottom = AppTheme.spacing.compact).testTag("leaderboard-intro")) {
            Row(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                    AppText(
                        text = state.tab.label,
                        color = colors.warmDeep,
                        style = AppTheme.typography.bodyStrong,
                    )
                    AppText(
                        text = leaderNote(state, list),
                        color = colors.muted,
                        style = AppTheme.typography.small,
                    )
                }
            }
        }
    }
}

/**
 * Period pills under the key "periods". They are built like the kind pills but compared against
 * state.tab and reported through onBoard.
 */
fun LazyListScope.showBoards(state: LeaderboardState, onBoard: (LeaderboardPeriod) -> Unit) {
    item("periods") {
        Row(Modifier.padding(bottom = AppTheme.spacing.compact), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            LeaderboardPeriod.entries.forEach {
                FilterPill(
                    selected = it == state.tab,
                    text = it.label,
                    onClick = { onBoard(it) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Rules panel whose lines come from leaderboardRuleLines for the current page, numbered from 1 by
 * adding one to each index. The header button calls change with the negation of rules, which
 * closes the panel, since the panel exists only while rules is true.
 */
fun LazyListScope.showRules(colors: AppColors, list: LeaderboardPage?, rules: Boolean, change: (Boolean) -> Unit) {
    item("rules") {
        Panel(Modifier.fillMaxWidth().padding(bottom = AppTheme.spacing.compact).testTag("leaderboard-rules")) {
            Column(Modifier.fillMaxWidth().padding(12.dp), Arrangement.spacedBy(10.dp), Alignment.Start) {
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                    AppText(
                        text = "榜单规则",
                        modifier = Modifier.weight(1f),
                        color = colors.warmDeep,
                        style = AppTheme.typography.bodyStrong,
                    )
                    TextButton(onClick = { change(!rules) }) {
                        AppText(
                            text = "收起规则",
                            color = colors.brown,
                            style = AppTheme.typography.caption,
                        )
                    }
                }
                leaderboardRuleLines(list).forEachIndexed { index, line ->
                    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
                        AppText(
                            text = "${index + 1}",
                            color = colors.brown,
                            style = AppTheme.typography.caption,
                        )
                        AppText(
                            text = line,
                            modifier = Modifier.weight(1f),
                            color = colors.textSecondary,
                            style = AppTheme.typography.small,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The left side shows the page's update text, or a loading caption whenever no page exists,
 * including after a failed load. The right side shows the caption chosen for the kind.
 */
fun LazyListScope.showMeta(state: LeaderboardState, panel: String, colors: AppColors, list: LeaderboardPage?) {
    item("meta") {
        Row(Modifier.fillMaxWidth().padding(bottom = AppTheme.spacing.compact), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
            AppText(
                text = if (list == null) "排行榜载入中" else "更新 ${list.updatedText()}",
                modifier = Modifier.weight(1f),
                color = colors.muted,
                style = AppTheme.typography.caption,
            )
            AppText(
                text = panel,
                color = colors.muted,
                style = AppTheme.typography.caption,
            )
        }
    }
}

/**
 * Shown in place of the whole board when state.denied is set; its only action calls onBack.
 */
@Composable
private fun LeaderboardDeniedCard(onBack: () -> Unit) {
    val colors = AppTheme.colors
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        Arrangement.spacedBy(16.dp),
        Alignment.CenterHorizontally,
    ) {
        AppIcon(AppIcons.Lock, null, Modifier.size(42.dp), colors.accent)
        AppText("仅普通会员可查看", color = colors.textPrimary, style = AppTheme.typography.cardTitle)
        AppText(
            text = "排行榜暂不向游客、团长和代理开放",
            color = colors.muted,
            style = AppTheme.typography.small,
        )
        ActionButton("返回我的", onBack)
    }
}

/**
 * Heading above the ranked rows, labelled with the selected period rather than the kind.
 */
internal fun LazyListScope.showHeader(colors: AppColors, state: LeaderboardState) {
    item("list-heading") {
        Row(
            Modifier.fillMaxWidth().padding(bottom = AppTheme.spacing.compact),
            Arrangement.spacedBy(10.dp),
            Alignment.CenterVertically,
        ) {
            AppText(
                text = state.tab.label,
                color = colors.warmDeep,
                style = AppTheme.typography.bodyStrong,
            )
        }
    }
}

/**
 * One row per entry below the podium, keyed by entry.key so existing rows keep their identity when
 * more results are appended.
 */
internal fun LazyListScope.showPage(list: LeaderboardPage, state: LeaderboardState) {
    items(list.rest, key = { it.key }) { entry ->
        LeaderboardRow(entry, state.kind)
    }
}

/**
 * While the page reports more results, this shows a full-width button that calls onMore and shows
 * progress from state.more. Otherwise it shows an end-of-list caption.
 */
internal fun LazyListScope.showPagination(list: LeaderboardPage, state: LeaderboardState, onMore: () -> Unit) {
    item("pagination") {
        Column(Modifier.fillMaxWidth().padding(vertical = AppTheme.spacing.compact), Arrangement.spacedBy(10.dp), Alignment.CenterHorizontally) {
            if (list.hasMore) {
                ActionButton("加载更多", onMore, loading = state.more, modifier = Modifier.fillMaxWidth(), variant = AppButtonKind.Secondary)
            } else {
                AppText("已显示全部有效成绩", color = AppTheme.colors.muted, style = AppTheme.typography.caption)
            }
        }
    }
}

// Top three laid out as second, first, third so the winner stands in the middle.
@Composable
private fun LeaderboardPodium(entries: List<LeaderboardEntry>, period: LeaderboardKind) {
    val colors = AppTheme.colors
    AppCard(contentPadding = PaddingValues(12.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Bottom) {
            // Takes positions 1, 0 and 2 and drops missing ones. With two entries only second then
            // first appear, and with one entry only the winner shows, filling the width, since
            // each column has weight 1.
            listOfNotNull(entries.getOrNull(1), entries.getOrNull(0), entries.getOrNull(2)).forEach { entry ->
                Column(
                    Modifier.weight(1f).padding(top = if (entry.rank == 1) 0.dp else 16.dp),
                    Arrangement.spacedBy(5.dp),
                    Alignment.CenterHorizontally,
                ) {
                    // The 20dp box reserves the crown slot even when empty, so names and scores
                    // line up. The crown, the larger avatar and the missing top offset all depend
                    // on rank == 1, not on position, so tied first places all get them.
                    Box(Modifier.height(20.dp)) {
                        if (entry.rank == 1) {
                            AppIcon(AppIcons.Crown, null, Modifier.size(20.dp), colors.brown)
                        }
                    }
                    AvatarView(entry.avatar, if (entry.rank == 1) 52.dp else 44.dp)
                    AppText(
                        text = entry.name,
                        color = colors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = AppTheme.typography.small.copy(fontWeight = FontWeight.Bold),
                    )
                    // Appends the kind's unit, not the income caption used by the meta row and the
                    // mine bar.
                    AppText(
                        text = formatScore(entry.score) + (if (period.unit.isNotEmpty()) period.unit else ""),
                        color = colors.brown,
                        textAlign = TextAlign.Center,
                        style = AppTheme.typography.cardTitle,
                    )
                    // Counts ties only among the podium entries. With ranks 1, 2, 2, both
                    // second-place entries read as tied, but a tie with the fourth entry, which
                    // sits in the rows, is not counted here.
                    val tied = entries.count { it.rank == entry.rank }
                    AppText(
                        text = (if (tied > 1) "并列" else "") + "第" + entry.rank + "名",
                        color = colors.muted,
                        style = AppTheme.typography.small,
                    )
                }
            }
        }
    }
}

/**
 * The current user's entry gets the highlight background and a suffix after the name. The rank
 * column is fixed at 22dp and the score is capped at 115dp, so the name column absorbs the
 * remaining width and ellipsizes.
 */
@Composable
private fun LeaderboardRow(entry: LeaderboardEntry, period: LeaderboardKind) {
    val colors = AppTheme.colors
    Row(
        Modifier.fillMaxWidth()
            .background(if (entry.isMe) colors.highlight else colors.surface)
            .padding(vertical = 10.dp)
            .heightIn(min = 44.dp),
        Arrangement.spacedBy(8.dp),
        Alignment.CenterVertically,
    ) {
        AppText(
            text = entry.rank.toString(),
            modifier = Modifier.width(22.dp),
            color = colors.muted,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.small,
        )
        AvatarView(entry.avatar, 30.dp)
        Column(Modifier.weight(1f), Arrangement.spacedBy(4.dp), Alignment.Start) {
            AppText(
                text = entry.name + (if (entry.isMe) " · 我" else ""),
                color = colors.textPrimary,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = AppTheme.typography.small.copy(fontWeight = FontWeight.Bold),
            )
            AppText(
                text = "普通会员",
                color = colors.muted,
                style = AppTheme.typography.small,
            )
        }
        // Score followed by the kind's unit; an empty unit adds nothing.
        AppText(
            text = formatScore(entry.score) + period.unit,
            modifier = Modifier.widthIn(max = 115.dp),
            color = colors.textPrimary,
            textAlign = TextAlign.End,
            style = AppTheme.typography.bodyStrong,
        )
    }
}

/**
 * Bottom bar for the current user, drawn whether or not the list has data. It has three columns:
 * rank, then name and status note, then score and caption.
 */
@Composable
private fun LeaderboardMine(mine: LeaderboardEntry?, limit: Int, panel: String) {
    val colors = AppTheme.colors
    Column(Modifier.fillMaxWidth().background(colors.surface).testTag("leaderboard-mine")) {
        Box(Modifier.fillMaxWidth().height(2.dp).background(colors.divider))
        Row(
            Modifier.contentWidth().padding(horizontal = AppTheme.spacing.screen, vertical = 14.dp),
            Arrangement.spacedBy(10.dp),
            Alignment.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Ranks beyond the board's limit are shown as "limit+".
                val rank = if (mine == null) {
                    "—"
                } else {
                    // A null mine means no data, and a null rank means the user has no valid
                    // result. A rank past the limit is capped: rank 137 with limit 100 shows
                    // "100+", while rank 100 shows "100".
                    mine.rank?.let { if (it > limit) "$limit+" else it.toString() } ?: "未上榜"
                }
                AppText(rank, color = colors.brown, style = AppTheme.typography.cardTitle)
                AppText("我的排名", color = colors.muted, style = AppTheme.typography.small)
            }
            Column(Modifier.weight(1f)) {
                AppText(
                    text = mine?.name ?: "本人",
                    color = colors.textPrimary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTheme.typography.bodyStrong,
                )
                // Uses the same cases as the rank text, checked in the same order.
                val note = when {
                    mine == null -> "成绩暂不可用"
                    mine.rank == null -> "本期暂无有效成绩"
                    else -> "继续积累，记录每一步"
                }
                AppText(note, color = colors.muted, style = AppTheme.typography.small)
            }
            Column(Modifier.widthIn(max = 125.dp), horizontalAlignment = Alignment.End) {
                // The score appears whenever mine exists, even when rank is null.
                AppText(
                    text = mine?.let { formatScore(it.score) } ?: "—",
                    color = colors.brown,
                    textAlign = TextAlign.End,
                    style = AppTheme.typography.cardTitle,
                )
                AppText(panel, color = colors.muted, style = AppTheme.typography.small)
            }
        }
    }
}

/**
 * Groups digits with the Chinese locale's separators, so 1234567 becomes "1,234,567". A new
 * formatter is created on every call.
 */
private fun formatScore(value: Long): String = NumberFormat.getIntegerInstance(Locale.CHINA).format(value)
