/*
 * Shows a company information page. It fetches a JSON object from the "/app/about" endpoint and
 * renders it, with pull-to-refresh, retry and an optional replay of the startup brand video.
 * CompanyScreen owns all the state (reload counter, last loaded JSON, loading, refreshing and
 * error flags) and hands it to the stateless CompanyContent, which picks a loading, full-error or
 * content layout. Every reload is driven by bumping one integer key that restarts the fetch
 * effect. The previous JSON is kept across reloads, so a failed refresh leaves old content visible
 * under an error banner.
 */
package app.company

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.startup.AppContainer
import app.startup.LoadResult
import app.net.ApiCall
import app.net.ErrorMessages
import app.model.JsonFields
import app.splash.StartupBrandVideo
import app.ui.components.AppLoadingBlock
import app.ui.components.AppNavBar
import app.ui.components.AppBlockButton
import app.ui.components.AppCard
import app.ui.components.AppText
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState
import app.ui.components.EmptyState2
import app.ui.components.ErrorState
import app.ui.components.RefreshBox
import app.ui.components.ScrollColumn
import app.ui.theme.AppTheme
import app.ui.theme.SizeTokens
import com.ad.app.R
import org.json.JSONObject

@Composable
fun CompanyScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onContact: (() -> Unit)? = null,
) {
    // rememberSaveable keeps the intro flag across configuration changes. While it is true, the
    // early return skips everything below, so the video replaces the whole page until its
    // onComplete callback clears the flag.
    var showingIntro by rememberSaveable { mutableStateOf(false) }
    if (showingIntro) {
        StartupBrandVideo(onComplete = { showingIntro = false })
        return
    }

    // These remember calls come after the early return, so they leave the composition while the
    // intro plays. When the intro ends they start fresh, with no JSON, loading set to true and key
    // 0, and the effect below fetches again.
    var reloadKey by remember { mutableIntStateOf(0) }
    var companyJson by remember { mutableStateOf<JSONObject?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on reloadKey: each increment cancels any fetch still running and starts a new one, and
    // the initial key 0 gives the first load on entry.
    LaunchedEffect(reloadKey) {
        // Full loading state only while nothing has been loaded yet
        loading = companyJson == null
        errorMessage = null
        // On Failure, companyJson is not touched, so content from an earlier successful load stays
        // on screen alongside the new error message.
        when (val result = ApiCall.call { container.apiClient.getJsonObject("/app/about") }) {
            is LoadResult.Success -> companyJson = result.data
            is LoadResult.Failure -> {
                errorMessage = ErrorMessages.format(result.error)
            }
        }
        // Both flags are cleared after either outcome, which ends the pull-to-refresh spinner as
        // well as the full loading view.
        loading = false
        refreshing = false
    }
    // onRetry and onRefresh both bump reloadKey, but only onRefresh sets refreshing. A retry after
    // a failed first load therefore shows the full loading view again, because companyJson is
    // still null.
    CompanyContent(
        companyJson = companyJson,
        isLoading = loading,
        errorMessage = errorMessage,
        onRetry = { reloadKey++ },
        onBack = onBack,
        refreshing = refreshing,
        onRefresh = {
            refreshing = true
            reloadKey++
        },
        onContact = onContact,
        onWatchIntro = {
            showingIntro = true
        },
    )
}

/**
 * Draws only from its parameters and reports actions through callbacks, so every argument except
 * onBack has a default. If onRefresh is not passed, it falls back to onRetry.
 */
@Composable
fun CompanyContent(
    companyJson: JSONObject? = null,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onRetry: () -> Unit = {},
    onBack: () -> Unit,
    refreshing: Boolean = false,
    onRefresh: () -> Unit = onRetry,
    onContact: (() -> Unit)? = null,
    onWatchIntro: (() -> Unit)? = null,
) {
    Column(modifier = Modifier
        .fillMaxSize()
        .background(Color.Transparent), horizontalAlignment = Alignment.CenterHorizontally) {
        AppNavBar("关于我们", onBack = onBack)
        // weight(1f) gives the refresh area all the height left below the nav bar.
        RefreshBox(
            refreshing = refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
        ) {
            ScrollColumn(
                modifier = Modifier.padding(
                    start = AppTheme.dimens.iconLg,
                    end = AppTheme.dimens.minTapTarget,
                ),
            ) {
                // The intro button sits above every state, including loading and error, whenever a
                // callback is supplied.
                onWatchIntro?.let { AppBlockButton(text = "观看应用介绍", onClick = it, style = ButtonStyle.Quiet) }
                // Loading takes precedence. The full error view appears only when nothing was ever
                // loaded, and otherwise content is drawn. For example, a failed first load shows
                // ErrorState, while a failed refresh after a success shows the banner above the
                // old body.
                if (isLoading) AppLoadingBlock()
                else if (errorMessage != null && companyJson == null) ErrorState(message = errorMessage, onRetry = onRetry)
                else {
                    if (errorMessage != null) EmptyState2.errorNotice(errorMessage, onRefresh)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = SizeTokens.spaceXl),
                        verticalArrangement = Arrangement.spacedBy(SizeTokens.spaceXs),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painterResource(R.drawable.b),
                            contentDescription = null,
                            modifier = Modifier.size(88.dp)
                        )
                        AppText(stringResource(R.string.a), color = AppTheme.colors.accent, style = AppTheme.type.title)
                        AppText(
                            stringResource(R.string.c),
                            color = AppTheme.colors.secondaryText,
                            style = AppTheme.type.body,
                            textAlign = TextAlign.Center
                        )
                        AppText(
                            stringResource(R.string.b),
                            color = AppTheme.colors.secondaryText,
                            style = AppTheme.type.body,
                            textAlign = TextAlign.Center
                        )
                    }
                    // orEmpty turns a null result into an empty string, so a missing or blank body
                    // falls through to the EmptyState placeholder instead of an empty card.
                    val body = JsonFields.optStringLoose(companyJson, "body").orEmpty()
                    if (body.isNotBlank()) AppCard(testTag = "company-screen.company-content.card") {
                        AppText(
                            body,
                            color = AppTheme.colors.primaryText,
                            style = AppTheme.type.caption
                        )
                    }
                    else EmptyState(title = "暂无公司介绍", description = "正式内容发布后会在这里展示")
                    // The contact button appears only when a callback is given, separated from the
                    // card or placeholder by the screen padding.
                    onContact?.let {
                        Spacer(Modifier.height(AppTheme.dimens.screenPadding))
                        AppBlockButton(text = "联系与反馈", onClick = it, style = ButtonStyle.Quiet)
                    }
                }
            }
        }
    }
}
