package app.ui.task

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.ui.components.AppImage
import app.ui.components.EmptyState
import app.ui.components.ImageSource
import app.ui.components.SectionHeader
import app.theme.AppDimens

/**
 * Supplies ready-made item bodies for a lazy task list: a task image, a section title with top
 * padding, and an empty-state message. Each is a lambda on LazyItemScope, so it can be passed
 * straight to an item call.
 */
object TaskListComposables {

    val taskIconItem: @Composable LazyItemScope.() -> Unit = {
        AppImage(ImageSource.Task)
    }

    val titleItem: @Composable LazyItemScope.() -> Unit = {
        SectionHeader(
            text = "精选任务推荐",
            modifier = Modifier.padding(top = AppDimens.titleTopPadding)
        )
    }

    /**
     * The subtitle asks the user to pull to refresh later and says that enrolled tasks are in the
     * task records.
     */
    val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            "暂无任务",
            subtitle = "稍后下拉刷新，已报名任务可在任务记录中查看"
        )
    }
}
