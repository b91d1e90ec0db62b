package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.startup.AppContainer
import app.ui.components.OnResumeEffect
import app.ui.family.FamilyMemberDetailScreen
import app.ui.family.FamilyMemberDetailViewModel

/**
 * Nav 层成员详情页内容组合器，封装路由导航与详情页渲染。
 */
class DetailScreenContent(
    private val navController: NavHostController,
    private val container: AppContainer
) {
    /**
     * 渲染成员详情页内容，从 NavBackStackEntry 中读取 memberId。
     */
    @Composable
    fun DetailContent(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // 从路由参数提取 memberId
        val memberId = entry.arguments?.getString("id") ?: ""

        // 创建成员详情 ViewModel
        val viewModel: FamilyMemberDetailViewModel = viewModel(
            viewModelStoreOwner = LocalViewModelStoreOwner.current
                ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"),
            factory = DetailViewModelFactory(container, memberId),
            extras = (LocalViewModelStoreOwner.current as? HasDefaultViewModelProviderFactory)
                ?.defaultViewModelCreationExtras ?: CreationExtras.Empty,
        )

        // 传入数据加载回调
        OnResumeEffect { viewModel.load() }

        // 渲染成员详情页
        FamilyMemberDetailScreen(
            state = viewModel.state,
            onBack = { navController.navigateBack("family", container.remoteConfig.style, container.tokenSource.featureSet) },
            onLoadMore = viewModel::loadMore,
            onRefresh = viewModel::load
        )
    }
}
