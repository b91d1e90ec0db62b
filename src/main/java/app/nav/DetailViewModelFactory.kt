/*
 * Supplies a ViewModelProvider.Factory that builds a FamilyMemberDetailViewModel from the app
 * container and the member id fixed at construction.
 */
package app.nav

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.startup.AppContainer
import app.ui.family.FamilyMemberDetailViewModel

/**
 * Nav 层成员详情 ViewModel 工厂，接收 [memberId] 用于构建 ViewModel。
 */
class DetailViewModelFactory(
    private val container: AppContainer,
    private val memberId: String,
) : ViewModelProvider.Factory {
    /**
     * modelClass and extras are ignored, so callers must request FamilyMemberDetailViewModel,
     * because the cast to T is unchecked.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        // 创建成员详情 ViewModel，传入当前 memberId
        return FamilyMemberDetailViewModel(container, memberId) as T
    }
}
