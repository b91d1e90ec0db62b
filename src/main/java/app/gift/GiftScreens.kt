/*
 * Renders the gift check-in screens with Jetpack Compose. A route composable builds one
 * CheckInViewModel per mode, activity and user, reloads it on every resume, and passes its state
 * and actions to a stateless screen. The screen chooses its title and body from the mode string:
 * "activity", "vouchers", "hall", or any other value for a single voucher's details. It shows a
 * loading or error state before any content. A local flag opens a confirmation dialog, and the
 * cancel action runs only after the user confirms.
 */
package app.gift

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import app.model.GiftActivity
import app.model.ShopProduct
import app.ui.components.ActionButton
import app.ui.components.AppBlockButton
import app.ui.components.AppColumn
import app.ui.components.AppDialog
import app.ui.components.AppIcons
import app.ui.components.AppNavBar
import app.ui.components.ButtonStyle
import app.ui.components.EmptyState
import app.ui.components.EmptyState2
import app.ui.components.FilterPill
import app.ui.components.IconSet
import app.ui.components.RefreshBox
import app.ui.components.drawIcon
import app.ui.theme.AppTheme
import coil.compose.AsyncImage
import composition.LocalAppServices
import composition.LocalBrandStyle
import media.CurrencyUnit

@Composable fun GiftRoute(mode:String, activityId:String?=null, onBack:()->Unit, onActivity:(GiftActivity)->Unit, onVouchers:()->Unit, onVoucher:(GiftVoucher)->Unit, onProduct:(ShopProduct,String)->Unit) {
    val s=LocalAppServices.current
    // The key includes the mode, the activityId and the user id, so changing any of them creates a
    // separate ViewModel. The factory ignores modelClass and always builds a CheckInViewModel
    // through an unchecked cast.
    val vm:CheckInViewModel=viewModel(key="gift:$mode:$activityId:${s.storage.userId}",factory=object:ViewModelProvider.Factory{override fun <T:ViewModel> create(modelClass:Class<T>,extras:CreationExtras):T=CheckInViewModel(s,mode,activityId) as T})
    val state=vm.state
    // This runs on every ON_RESUME, including the first display and each return from a pushed
    // screen, so the lists show changes made elsewhere.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }
    // Method references pass the ViewModel's actions as plain lambdas, so GiftScreen never holds
    // the ViewModel.
    GiftScreen(mode,state,onBack,vm::refresh,vm::filter,vm::voucherTab,vm::loadMore,vm::join,vm::cancel,vm::check,vm::retryIssue,onActivity,onVouchers,onVoucher,onProduct)
}
/**
 * Treats f as hundredths. For example, 1234 becomes "12.34", 5 becomes "0.05" and -150 becomes
 * "-1.50". movePointLeft(2) on an integer already gives scale 2, so setScale(2) never has to
 * round.
 */
internal fun formatAmount(f:Int)=f.toBigDecimal().movePointLeft(2).setScale(2).toPlainString()
@Composable fun GiftScreen(mode:String,state:GiftState,onBack:()->Unit,onRefresh:()->Unit,onFilter:(String)->Unit,onVoucherTab:(String)->Unit,onLoadMore:()->Unit,onJoin:()->Unit,onCancel:()->Unit,onCheck:()->Unit,onRetryIssue:()->Unit,onActivity:(GiftActivity)->Unit,onVouchers:()->Unit,onVoucher:(GiftVoucher)->Unit,onProduct:(ShopProduct,String)->Unit) {
    // showCancel lives only in this composition and is separate from the ViewModel state.
    val c=AppTheme.colors; var showCancel by remember{mutableStateOf(false)}; Column(Modifier.fillMaxSize().testTag("gift-$mode"),Arrangement.Top,Alignment.Start) {
        // Any mode other than the three named ones gets the voucher-detail title. The shortcut to
        // the voucher list appears only in activity mode.
        AppNavBar(when(mode){"activity"->"礼品打卡任务";"vouchers"->"我的兑换券";"hall"->"白拿好物";else->"兑换券详情"},onBack=onBack){ if(mode=="activity")ActionButton(AppIcons.gift,"我的兑换券",onVouchers) }
        // The pills appear only when there are at least two filters, and weight(1f) gives each
        // pill an equal share of the row.
        if(mode=="vouchers"&&state.filters.size>1) Row(Modifier.fillMaxWidth().padding(start=AppTheme.dimens.pageStart,end=AppTheme.dimens.pageEnd),Arrangement.spacedBy(6.dp),Alignment.Top){ state.filters.forEach { f ->FilterPill(f.label,state.voucherTab==f.key,Modifier.weight(1f)){onVoucherTab(f.key)} } }
        when { state.isLoading -> EmptyState(IconSet.Product); state.error!=null -> EmptyState2(state.error,onRefresh); else -> RefreshBox(false,onRefresh,Modifier.weight(1f)) { AppColumn(Modifier.padding(start=AppTheme.dimens.pageStart,end=AppTheme.dimens.pageEnd),verticalArrangement=Arrangement.spacedBy(AppTheme.dimens.gap)) {
            // This body is reached only when the screen is not loading and has no error, because
            // loading is checked before error.
            when(mode){"activity"-> {
                Text("礼品任务",color=c.title,style=AppTheme.fonts.title)
                // When an activity is joined, only that activity's card is shown. Its cancel opens
                // the dialog instead of cancelling at once, and join does nothing. If
                // currentActivity is null, only the heading appears.
                if(state.isActivityJoined) { state.currentActivity?.let{ActivityCard(it,true,state.canCheck,state.checkedDays,onClick={onActivity(it)},onJoin={},onCancel={showCancel=true})} } else {
                    Row(horizontalArrangement=Arrangement.spacedBy(8.dp)){state.tabs.forEach{FilterPill(it.label,state.currentTab==it.key,Modifier.weight(1f)){onFilter(it.key)}}}
                    // Joining calls onJoin and then navigates to the activity straight away,
                    // without waiting for any result from the join.
                    state.activities.forEach { ActivityCard(it,false,false,null,onClick={onActivity(it)},onJoin={onJoin(); onActivity(it)},onCancel={}) }
                    // The same canLoadMore flag controls the load-more button in the activity,
                    // hall and voucher lists.
                    if(state.canLoadMore) ActionButton(AppIcons.loading,"加载更多",onLoadMore,Modifier.fillMaxWidth())
                }
            }
            "hall"-> { state.displayProducts.forEach{ p -> Row(Modifier.fillMaxWidth().clickable{onProduct(p,mode)},Arrangement.spacedBy(12.dp),Alignment.CenterVertically){ GiftProductImage(p,Modifier.size(72.dp)); Text(p.title.orEmpty(),color=c.title,style=AppTheme.fonts.body) } }; if(state.canLoadMore)ActionButton(AppIcons.loading,"加载更多",onLoadMore,Modifier.fillMaxWidth()) }
            "vouchers"-> { if(state.vouchers.isEmpty()) EmptyState2("暂无内容",onRefresh); state.vouchers.forEach{ApiVoucherCard(it,onClick={onVoucher(it)})}; if(state.canLoadMore)ActionButton(AppIcons.loading,"加载更多",onLoadMore,Modifier.fillMaxWidth()) }
            else -> state.voucher?.let{VoucherDetailCard(it,state.checkedDays,onCheck,onRetryIssue,onVouchers)}?:EmptyState2("未找到兑换券详情",onRefresh)
        }}}}
    }
    // Every dialog button and the dismiss action clear showCancel first. Only the confirm button
    // calls onCancel, so dismissing the dialog leaves the activity untouched.
    if(showCancel) AppDialog("确认取消当前活动？",{Text("先获得兑换券，再开始下一次挑战。已解压进度和签到记录将清空并销毁。",color=AppTheme.colors.textSecondary,style=AppTheme.fonts.body)},{AppBlockButton("确认取消并清除进度",{showCancel=false;onCancel()}); AppBlockButton("继续坚持",{showCancel=false},style=ButtonStyle.Ghost)},onDismiss={showCancel=false})
}
/**
 * The corner radius is read from the brand style's "image_radius" dimension.
 */
@Composable private fun GiftProductImage(product:ShopProduct?,modifier:Modifier) = Box(modifier.clip(RoundedCornerShape(LocalBrandStyle.current.headerPage.dimen("image_radius").dp)).background(AppTheme.colors.surface),Alignment.Center) {
    // A null or blank cover skips loading and draws the muted gift icon instead. Other covers pass
    // through CurrencyUnit.resolveUrl, and Fit scaling keeps the whole image visible inside the
    // padding.
    if(!product?.cover.isNullOrBlank()) { val resolved=CurrencyUnit.resolveUrl(product?.cover.orEmpty()); AsyncImage(resolved,product?.title,Modifier.fillMaxSize().padding(12.dp),contentScale=ContentScale.Fit) }
    else drawIcon(AppIcons.gift,null,Modifier.size(58.dp),AppTheme.colors.muted)
}
