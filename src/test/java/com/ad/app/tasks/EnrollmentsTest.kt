package com.ad.app.tasks

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.onAllNodesWithContentDescription
import app.nav.EnrollmentScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import androidx.compose.material3.Text
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.nav.EnrollmentsScreen
import app.nav.TaskWorkScreen
import app.ui.components.AppMessageHost
import app.ui.components.LocalAppMessage
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.shows
import com.ad.app.settleUntil
import com.ad.app.showRoute
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.ExecutionRoutes

/** My enrolment applications (task-work), the execution records (enrollments) and an execution's detail (enrollment/{id}), shown through the graph's route functions. */
@RunWith(RobolectricTestRunner::class)
class EnrollmentsTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    private fun click(text: String) =
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun taskWorkListsMyApplicationsAndRevealsAPrivateAnswerWithAReason() {
        compose.settleUntil { compose.services.storage.userId != null }
        val userId = compose.services.storage.userId!!
        synchronized(backend.server.state) { ExecutionRoutes.seedEnrollment(backend.server.state, userId, "t1", "问卷调研任务", "ENROLLED") }
        compose.showRoute { container ->
            val nav = rememberNavController()
            NavHost(nav, "task-work") {
                composable("task-work") { TaskWorkScreen(container, nav) }
                composable("task/{id}") { Text("task-page " + it.arguments?.getString("id")) }
            }
            AppMessageHost(LocalAppMessage.current)
        }
        compose.settleUntil { compose.shows("问卷调研任务") }
        compose.settleUntil { compose.shows("报名资格有效") }
        assertFalse(compose.shows("13800000000"))
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("核对联系方式")
        click("查看完整资料")
        compose.settleUntil { compose.shows("phone：13800000000") }
        click("查看任务并更新报名")
        compose.settleUntil { compose.shows("task-page t1") }
    }

    @Test
    fun enrollmentsFilterByStatusAndReleaseAnExecution() {
        compose.settleUntil { compose.services.storage.userId != null }
        val userId = compose.services.storage.userId!!
        val state = backend.server.state
        val running = synchronized(state) {
            ExecutionRoutes.seedExecution(state, userId, "t1", "截图任务", 30).getString("id").also {
                ExecutionRoutes.approve(state, ExecutionRoutes.seedExecution(state, userId, "t2", "问卷任务", 50).getString("id"))
            }
        }
        compose.showRoute { container ->
            val nav = rememberNavController()
            NavHost(nav, "enrollments") {
                composable("enrollments") { EnrollmentsScreen(container, nav, setOf("tasks")) }
                composable("enrollment/{id}") { Text("execution-page " + it.arguments?.getString("id")) }
            }
            AppMessageHost(LocalAppMessage.current)
        }
        compose.settleUntil { compose.shows("截图任务") && compose.shows("问卷任务") }
        click("执行中")
        compose.settleUntil { compose.shows("截图任务") && !compose.shows("问卷任务") }
        click("放弃执行")
        click("确认放弃")
        compose.settleUntil { synchronized(state) { state.taskExecutions.getValue(running).getString("status") } == "ABANDONED" }
        compose.settleUntil { !compose.shows("截图任务") }
    }

    /** Shows the execution [id] through the graph's enrollment/{id} route function. */
    private fun showExecution(id: String) {
        compose.showRoute { container ->
            val nav = rememberNavController()
            val version = remember { mutableStateOf(0L) }
            val context = LocalContext.current
            val messages = LocalAppMessage.current
            NavHost(nav, "start") {
                composable("start") { LaunchedEffect(Unit) { nav.navigate("enrollment/$id") } }
                composable("enrollment/{id}") { EnrollmentScreen(container, nav, context, version, messages, it) }
            }
            AppMessageHost(messages)
        }
        compose.settleUntil { compose.shows("任务步骤与资料") }
    }

    private fun seededExecution(): String {
        compose.settleUntil { compose.services.storage.userId != null }
        val state = backend.server.state
        return synchronized(state) { ExecutionRoutes.seedExecution(state, compose.services.storage.userId!!, "t1", "截图任务", 30).getString("id") }
    }

    private fun execution(id: String) = synchronized(backend.server.state) { backend.server.state.taskExecutions.getValue(id) }

    @Test
    fun theExecutionsEvidenceIsUploadedAndSubmitted() {
        val id = seededExecution()
        showExecution(id)
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("小明")
        click("上传完成截图")
        val photo = File.createTempFile("shot", ".png")
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        compose.settleUntil { compose.shows("已传 1/3 张") }
        compose.settleUntil { compose.onAllNodesWithContentDescription("凭证图片").fetchSemanticsNodes().isNotEmpty() }
        click("提交全部材料")
        compose.settleUntil { execution(id).getString("status") == "SUBMITTED" }
        val evidence = execution(id).getJSONArray("submissions").getJSONObject(0).getJSONArray("evidence").toString()
        assertTrue(evidence, evidence.contains("小明") && synchronized(backend.server.state) { backend.server.state.taskAssets.keys.any { evidence.contains(it) } })
        compose.settleUntil { compose.shows("已提交资料") }
    }

    @Test
    fun submitIsRefusedWhenTheExecutionNoLongerAllowsIt() {
        val id = seededExecution()
        // Only the text requirement is left, so the form is complete once it is typed.
        synchronized(backend.server.state) { execution(id).getJSONArray("requirements").remove(0) }
        showExecution(id)
        synchronized(backend.server.state) { execution(id).put("can_submit", false) }
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("小明")
        click("提交全部材料")
        compose.settleUntil { compose.shows("当前状态不可提交") }
        compose.settleUntil { compose.shows("刷新验收进度") && !compose.shows("提交全部材料") }
        assertEquals("IN_PROGRESS", execution(id).getString("status"))
        assertEquals(0, execution(id).getJSONArray("submissions").length())
    }
}
