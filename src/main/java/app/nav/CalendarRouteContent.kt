/*
 * Shows the check-in calendar backed by a CheckInViewModel built from the app container, and
 * forwards each calendar action to one view model method. A private factory supplies the view
 * model, and the back action returns to the screen that opened sign-in.
 */
package app.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.checkin.CalendarScreen
import app.checkin.CheckInViewModel
import app.startup.AppContainer

/**
 * 签到路由内容，包含页面渲染和交互处理。
 */
class CalendarRouteContent(
    private val controller: NavHostController,
    private val container: AppContainer
) {

    @Composable
    fun styledContent(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        val checkInVm = viewModel<CheckInViewModel>(
            factory = CalendarViewModelFactory(container)
        )

        CalendarScreen(
            state = checkInVm.state,
            onBackClick = { navigate(controller, container) },
            onRefresh = { checkInVm.refresh() },
            onCheckIn = { checkInVm.checkIn() },
            onMakeUpSignIn = { date -> checkInVm.makeUpSignIn(date) },
            onSelectDate = { months -> checkInVm.showDay(months) },
            onRefreshSummary = { checkInVm.reloadCalendar() },
            onLoadInitialData = { checkInVm.loadData() },
            onSignSuccessConsumed = { checkInVm.clearError() }
        )
    }

    /**
     * Ignores modelClass and always builds a CheckInViewModel, so it may only be passed to a
     * viewModel() call that asks for that type, and the unchecked cast to T relies on this.
     */
    private class CalendarViewModelFactory(
        private val container: AppContainer
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
            return CheckInViewModel(container) as T
        }
    }

    companion object {
        /** Back pops the sign-in entry, returning to the screen that opened it. */
        private fun navigate(controller: NavHostController, container: AppContainer) {
            controller.popBackStack()
        }
    }
}
