/*
 * The reward video page: the reward box as a page of its own. It shows the box's state, opens it
 * (the reward video plays and the result comes back through the controller), and lists today's
 * watch records; a record's transaction goes to the graph's ledger detail.
 */
package app.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import app.config.CurrencyUnit
import app.reward.RewardBoxController
import app.startup.AppContainer
import app.ui.components.AppButton
import app.ui.components.AppNavBar
import app.ui.components.AppText
import app.ui.components.RewardBoxArtwork
import app.ui.components.watchItems
import app.ui.theme.AppTheme
import kotlinx.coroutines.delay

@Composable
internal fun RewardVideoScreen(
    controller: RewardBoxController,
    navController: NavHostController,
    container: AppContainer,
    ledgerDetail: MutableState<String?>,
) {
    // The countdown text is read again each second.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, it starts once when the page enters composition: it asks the controller to
    // refresh, then ticks now every second until leaving composition cancels the delay.
    LaunchedEffect(Unit) {
        controller.refresh()
        while (true) {
            delay(1000)
            now = System.currentTimeMillis()
        }
    }
    // Read on every recomposition, including those that each tick of now causes.
    val state = controller.uiState()
    val result = controller.result()
    Column(Modifier.fillMaxSize().background(AppTheme.colors.background)) {
        AppNavBar("激励盲盒", onBack = { navController.popBackStack() })
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The artwork gets 1f only for a credited result; no result or any other status gives
            // 0f.
            RewardBoxArtwork(if (result?.status == "credited") 1f else 0f, Modifier.size(96.dp))
            // A credit of zero falls to the message branch; e.g. amount 5 shows "+5" followed by
            // the currency symbol.
            if (result?.status == "credited" && result.amount > 0) {
                AppText(
                    "+${result.amount} ${CurrencyUnit.symbol()}",
                    modifier = Modifier.testTag("reward-video.credited"),
                    color = AppTheme.colors.accent,
                    style = AppTheme.type.h2,
                )
            } else {
                // The result's message wins; with no result or no message in it, the box state's
                // message is shown.
                AppText(result?.message ?: controller.boxState()?.message.orEmpty(), textAlign = TextAlign.Center, style = AppTheme.type.body)
            }
            // Takes the ticking now, so this text can change each second without any other state
            // changing.
            AppText(controller.statusText(now), color = AppTheme.colors.textSecondary, style = AppTheme.type.cap)
            // Load errors show in the danger colour only when present; history errors below use
            // the muted colour.
            controller.loadErrorMessage()?.let { AppText(it, color = AppTheme.colors.danger, style = AppTheme.type.cap) }
            // Label priority is loading, then daily done, then open; the button is enabled only
            // when playable and not loading, so the daily-done label alone does not disable it.
            AppButton(
                if (state.loading) "正在准备…" else if (state.dailyDone) "明天再来" else "打开激励盲盒",
                controller::unlock,
                modifier = Modifier.fillMaxWidth(),
                enabled = state.playable && !state.loading,
                loading = state.loading,
                testTag = "reward-video.open",
            )
            // Shown only when the box state and its todayIncome are both present.
            controller.boxState()?.todayIncome?.let {
                AppText("今日盲盒记录 · 今日到账 +$it ${CurrencyUnit.symbol()}", style = AppTheme.type.h3)
            }
            controller.historyErrorMessage()?.let { AppText(it, color = AppTheme.colors.textMuted, style = AppTheme.type.cap) }
        }
        // weight(1f) gives the grid the height left under the header column, four fixed columns
        // wide.
        LazyVerticalGrid(
            GridCells.Fixed(4),
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A tapped record's value is written to ledgerDetail, the state the caller passes in;
            // this page never clears it.
            watchItems(controller.history()) { ledgerDetail.value = it }
        }
    }
}
