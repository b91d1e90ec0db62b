/*
 * Drives the app from its start through the task hall into my enrolment applications, the
 * execution records and one execution's detail, checking both what the screens show and what the
 * stub backend recorded. The rule chain starts the stub backend first, then the agreed user, then
 * the compose rule that launches the activity. Each test calls startAtHome before seeding, because
 * the seed helpers need the userId from storage. All reads and writes of the stub's shared state
 * happen inside synchronized(state). The helpers build on each other: openHall, then openRecords,
 * then openExecution.
 */
package com.ad.app.tasks

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.services
import com.ad.app.home.hallShown
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.appComposeRule
import com.ad.app.settleUntil
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.ExecutionRoutes

/** My enrolment applications (task-work), the execution records (enrollments) and an execution's detail (enrollment/{id}), reached from the app's start (a tall screen keeps the hall's cards in view; a private answer loads in a composition effect, hence appComposeRule). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class EnrollmentsTest {
    private val backend = StubBackend()
    private val compose = appComposeRule<MainActivity>()

    /**
     * RuleChain wraps each inner rule in the outer one, so the stub is running before AgreedUser
     * and the activity start, and it is torn down last.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /**
     * A getter, so backend.server.state is read again on each use rather than captured once when
     * the test instance is built.
     */
    private val state get() = backend.server.state

    /** Taps the first node showing [text], scrolled into view where it sits in a scrolled list. */
    private fun click(text: String) = compose.onAllNodes(hasText(text)).onFirst().also { runCatching { it.performScrollTo() } }
        .performSemanticsAction(SemanticsActions.OnClick)

    /** From home, the hall (the 任务 tab) once it shows [title]. */
    private fun openHall(title: String) {
        // 任务 is the hall's tab label; the first node with that exact text is clicked.
        click("任务")
        // Waiting on both the title and hallShown makes sure the hall's list has loaded, not only
        // that the tab was switched.
        compose.settleUntil { compose.shows(title) && compose.hallShown() }
    }

    @Test
    fun taskWorkListsMyApplicationsAndRevealsAPrivateAnswerWithAReason() {
        compose.startAtHome()
        // An application under review: the task's detail leads to my applications.
        synchronized(state) { ExecutionRoutes.seedEnrollment(state, compose.services.storage.userId!!, "t1", "新品试用反馈", "PENDING_REVIEW") }
        // The seeded task title doubles as the marker that the hall's list has arrived.
        openHall("新品试用反馈")
        click("新品试用反馈")
        // The detail offers 查看报名进度 here because a PENDING_REVIEW enrolment was seeded for this
        // user and task.
        compose.settleUntil { compose.shows("任务详情") && compose.shows("查看报名进度") }
        click("查看报名进度")
        // 待报名审核 is the label the applications screen shows for the seeded PENDING_REVIEW status.
        compose.settleUntil { compose.shows("查看完整资料") && compose.shows("待报名审核") }
        // Before the reveal, the private phone answer is not rendered anywhere.
        assertFalse(compose.shows("13800000000"))
        // The screen's only text field takes the reason for revealing; it is scrolled into view
        // first because it can sit below the fold.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("核对联系方式")
        click("查看完整资料")
        // Once revealed, the answer shows as its field key, a full-width colon and the value.
        compose.settleUntil { compose.shows("phone：13800000000") }
        click("查看任务并更新报名")
        // The last condition confirms the applications screen was left rather than merely covered.
        compose.settleUntil { compose.shows("任务详情") && compose.shows("新品试用反馈") && !compose.shows("查看完整资料") }
    }

    /** From home, the hall's my-enrolments icon: the execution records. */
    private fun openRecords() {
        openHall("新品试用反馈")
        // The my-enrolments entry is an icon, so it is found by content description rather than by
        // text.
        compose.onAllNodes(hasContentDescription("我的报名")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // 参与记录 is the title of the execution records screen.
        compose.settleUntil { compose.shows("参与记录") }
    }

    @Test
    fun enrollmentsFilterByStatusAndReleaseAnExecution() {
        compose.startAtHome()
        // The !! asserts that a user is present once the app has reached home.
        val userId = compose.services.storage.userId!!
        // Both executions are seeded in one locked block: 截图任务 keeps its seeded status, while 问卷任务
        // is approved straight away; running holds only the first one's id.
        val running = synchronized(state) {
            ExecutionRoutes.seedExecution(state, userId, "t1", "截图任务", 30).getString("id").also {
                ExecutionRoutes.approve(state, ExecutionRoutes.seedExecution(state, userId, "t2", "问卷任务", 50).getString("id"))
            }
        }
        openRecords()
        compose.settleUntil { compose.shows("截图任务") && compose.shows("问卷任务") }
        // The 执行中 (in progress) filter keeps the seeded execution and drops the approved one,
        // which the next wait checks.
        click("执行中")
        compose.settleUntil { compose.shows("截图任务") && !compose.shows("问卷任务") }
        click("放弃执行")
        // Abandoning needs a second tap on the confirmation.
        click("确认放弃")
        // The stub's record must reach ABANDONED before the list is expected to drop the row.
        compose.settleUntil { synchronized(state) { state.taskExecutions.getValue(running).getString("status") } == "ABANDONED" }
        compose.settleUntil { !compose.shows("截图任务") }
    }

    /** Seeds an execution of the user, [edit]ed on the stub before it is opened from its record. */
    private fun openExecution(edit: (JSONObject) -> Unit = {}): String {
        compose.startAtHome()
        // edit runs on the seeded JSON inside the lock and before the app loads it, so changes
        // such as removed requirements show up in the detail.
        val id = synchronized(state) { ExecutionRoutes.seedExecution(state, compose.services.storage.userId!!, "t1", "截图任务", 30).also(edit).getString("id") }
        openRecords()
        compose.settleUntil { compose.shows("截图任务") }
        click("截图任务")
        // 任务步骤与资料 marks the execution's detail screen.
        compose.settleUntil { compose.shows("任务步骤与资料") }
        return id
    }

    /**
     * getValue throws if the stub holds no execution under this id.
     */
    private fun execution(id: String) = synchronized(state) { state.taskExecutions.getValue(id) }

    @Test
    fun theExecutionsEvidenceIsUploadedAndSubmitted() {
        val id = openExecution()
        // Fills the execution's text requirement.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("小明")
        click("上传完成截图")
        val photo = File.createTempFile("shot", ".png")
        // A 60×40 blue PNG written to a temp file serves as the picked screenshot.
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val shadow = shadowOf(compose.activity)
        // Robolectric answers the intent the app started for a result with RESULT_OK and the
        // file's Uri, just as the system picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // The counter reads 1 of 3 once the upload has finished.
        compose.settleUntil { compose.shows("已传 1/3 张") }
        compose.settleUntil { compose.onAllNodesWithContentDescription("凭证图片").fetchSemanticsNodes().isNotEmpty() }
        click("提交全部材料")
        compose.settleUntil { execution(id).getString("status") == "SUBMITTED" }
        val evidence = execution(id).getJSONArray("submissions").getJSONObject(0).getJSONArray("evidence").toString()
        // The first submission's evidence must carry both the typed answer and the key of an
        // uploaded asset; the evidence string doubles as the failure message.
        assertTrue(evidence, evidence.contains("小明") && synchronized(state) { state.taskAssets.keys.any { evidence.contains(it) } })
        // After submitting, the detail switches to the submitted-materials view.
        compose.settleUntil { compose.shows("已提交资料") }
    }

    @Test
    fun submitIsRefusedWhenTheExecutionNoLongerAllowsIt() {
        // Only the text requirement is left, so the form is complete once it is typed.
        val id = openExecution { it.getJSONArray("requirements").remove(0) }
        // can_submit is cleared after the detail has loaded, so the form still offers submit and
        // the refusal comes from the stub.
        synchronized(state) { execution(id).put("can_submit", false) }
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement("小明")
        click("提交全部材料")
        // 当前状态不可提交 is the refusal message: the current status does not allow a submit.
        compose.settleUntil { compose.shows("当前状态不可提交") }
        // After the refusal, the submit button gives way to 刷新验收进度, the button that refreshes the
        // review progress.
        compose.settleUntil { compose.shows("刷新验收进度") && !compose.shows("提交全部材料") }
        // The refused submit leaves the stub's execution unchanged, with its status as seeded and
        // no submissions.
        assertEquals("IN_PROGRESS", execution(id).getString("status"))
        assertEquals(0, execution(id).getJSONArray("submissions").length())
    }
}
