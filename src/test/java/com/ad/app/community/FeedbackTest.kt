/*
 * Drives feedback tickets through the Compose UI against StubBackend, then checks what the stub
 * server recorded. There are two ways in: startAnIncomeTicket walks from the app's start through
 * the mine tab, and showFeedback hosts just the three feedback routes in their own NavHost. pick
 * answers the image picker's activity-for-result through Robolectric's shadow with a temp file.
 * ticket() reads the server's one ticket under the state's lock, so steps that check the stub's
 * state run after the UI has submitted.
 */
package com.ad.app.community

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.nav.FeedbackDetailScreen
import app.nav.FeedbackNewScreen
import app.nav.FeedbackScreen
import app.ui.components.AppMessageHost
import app.ui.components.LocalAppMessage
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.settleUntil
import com.ad.app.showRoute
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** My feedback tickets, a new ticket and a ticket's conversation: from the app's start (the mine tab's 客服与反馈), and the graph's feedback routes alone for their rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class FeedbackTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The order is backend outermost, then AgreedUser, then the activity rule, so the stub is up
     * before MainActivity launches and torn down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * Takes the first node with the text and fires its OnClick semantics action directly, so a
     * text shown in several places still resolves to one node.
     */
    private fun click(text: String) =
        compose.onAllNodesWithText(text).onFirst().performSemanticsAction(SemanticsActions.OnClick)

    /** The graph's feedback routes alone, from [start]. */
    private fun showFeedback(start: String) {
        // The routes are composed only once the app's storage holds a user id; settleUntil polls
        // until the condition holds.
        compose.settleUntil { compose.services.storage.userId != null }
        compose.showRoute { container ->
            val nav = rememberNavController()
            NavHost(nav, start) {
                composable("feedback") { FeedbackScreen(nav, container) }
                composable("feedbackNew") { FeedbackNewScreen(nav.context, nav, container) }
                // The id is passed as a string argument, so a route like feedback/404 reaches the
                // detail screen with id 404.
                composable("feedback/{id}", listOf(navArgument("id") { type = NavType.StringType })) { FeedbackDetailScreen(nav.context, nav, container, it) }
            }
            // The message host is composed beside the NavHost so messages the screens raise are on
            // screen and can be found by text.
            AppMessageHost(LocalAppMessage.current)
        }
    }

    /** Hands the system picker's result to the launcher [button] started: a file with [bytes]. */
    private fun pick(button: String, bytes: ByteArray) {
        click(button)
        val shadow = shadowOf(compose.activity)
        // The click must have launched an activity for result; this takes that request from the
        // shadow's queue so its intent can be answered.
        val request = shadow.nextStartedActivityForResult
        val file = File.createTempFile("shot", ".png").apply { writeBytes(bytes) }
        // Delivers RESULT_OK with the temp file's URI as the picked image, as if the system picker
        // had returned it.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** From the app's start, with no ticket yet: a new 收益问题 ticket's form with 金币没有到账 typed. */
    private fun startAnIncomeTicket() {
        compose.startAtHome()
        click("我的")
        compose.settleUntil { compose.shows("客服与反馈") }
        click("客服与反馈")
        // The empty-list text appears only because no ticket has been seeded yet.
        compose.settleUntil { compose.shows("还没有反馈") }
        click("提交反馈")
        compose.settleUntil { compose.shows("收益问题") }
        click("收益问题")
        // onNode requires exactly one node with a set-text action, so the form must show a single
        // text field here.
        compose.onNode(hasSetTextAction()).performTextReplacement("金币没有到账")
    }

    /**
     * Locks the server state while reading it, and single() fails unless exactly one ticket
     * exists; re-parsing the text gives a separate JSONObject.
     */
    private fun ticket(): JSONObject = synchronized(backend.server.state) {
        JSONObject(backend.server.state.feedbackTickets.values.single().toString())
    }

    @Test
    fun aTicketIsCreatedWithAnImageListedByStatusAndAReplyJoinsItsConversation() {
        startAnIncomeTicket()
        val shot = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        pick("选择图片", shot)
        // Submitting before the upload label shows could send the ticket without its image URL.
        compose.settleUntil { compose.shows("截图 1 · 已上传") }
        click("提交")
        // The new ticket's conversation replaces the form.
        compose.settleUntil { compose.shows("反馈详情") && compose.shows("金币没有到账") }
        val url = ticket().getJSONArray("messages").getJSONObject(0).getJSONArray("images").getString(0)
        assertEquals("REWARD", ticket().getJSONObject("category").getString("code"))
        // The image URL's last path segment keys feedbackImages, and the stored bytes must equal
        // the picked bytes exactly.
        assertArrayEquals(shot, synchronized(backend.server.state) { backend.server.state.feedbackImages.getValue(url.substringAfterLast('/')) })

        compose.onNode(hasSetTextAction()).performTextReplacement("补充：是昨天的阅读奖励")
        click("发送补充说明")
        // Waits for both the reply on screen and two messages on the server, so the later list
        // count is settled.
        compose.settleUntil { compose.shows("补充：是昨天的阅读奖励") && ticket().getJSONArray("messages").length() == 2 }

        // Back goes through the activity's dispatcher on the UI thread, returning from the
        // conversation to the list.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.settleUntil { compose.shows("我的反馈") && compose.shows("2 条消息 · 1 张图") }
        // Under the closed filter the list is empty, and switching to pending brings the open
        // ticket back.
        click("已关闭")
        compose.settleUntil { compose.shows("还没有反馈") }
        click("待处理")
        compose.settleUntil { compose.shows("金币没有到账") }
    }

    @Test
    fun aDraftTypedAfterAReplySurvivesTheActivitysRecreation() {
        startAnIncomeTicket()
        click("提交")
        compose.settleUntil { compose.shows("反馈详情") && compose.shows("金币没有到账") }
        compose.onNode(hasSetTextAction()).performTextReplacement("补充：是昨天的阅读奖励")
        click("发送补充说明")
        compose.settleUntil { compose.shows("补充：是昨天的阅读奖励") && ticket().getJSONArray("messages").length() == 2 }
        compose.onNode(hasSetTextAction()).performTextReplacement("还有一条没写完")
        // Recreating the activity destroys and rebuilds it; the unsent draft typed just before
        // must be shown again afterwards.
        compose.activityRule.scenario.recreate()
        compose.settleUntil { compose.shows("反馈详情") && compose.shows("补充：是昨天的阅读奖励") }
        compose.settleUntil { compose.shows("还有一条没写完") }
    }

    @Test
    fun aTicketThatDoesNotExistSaysSo() {
        // No ticket is seeded, so id 404 names none and the detail screen reports a missing
        // ticket.
        showFeedback("feedback/404")
        compose.settleUntil { compose.shows("工单不存在") }
    }

    @Test
    fun aNewTicketTakesAtMostThreeImages() {
        showFeedback("feedbackNew")
        compose.settleUntil { compose.shows("账号问题") }
        // Three picks, each with a different last byte, fill the image limit.
        repeat(3) { i -> pick("选择图片", byteArrayOf(1, 2, i.toByte())) }
        compose.settleUntil { (1..3).all { compose.shows("截图 $it · 已上传") } }
        // After three images the picker button is disabled.
        compose.onNodeWithText("选择图片").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("登录不了")
        click("提交")
        compose.settleUntil { compose.shows("反馈详情") }
        // The server received all three image URLs on the ticket's first message.
        assertEquals(3, ticket().getJSONArray("messages").getJSONObject(0).getJSONArray("images").length())
    }
}
