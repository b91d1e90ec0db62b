package com.ad.app.tasks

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

/** My enrolment applications (task-work) and the execution records (enrollments), shown through the graph's route functions. */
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
}
