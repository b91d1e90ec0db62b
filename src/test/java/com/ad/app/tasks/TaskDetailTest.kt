/*
 * Opens a task's detail from the hall and covers its summary, the enrolment form with image
 * uploads, consent and required fields, the guest's bind wall, and claiming a batch. openTask goes
 * from home to the task, signing in first only when a seed phone is given, so the default test
 * user acts as a guest. Image picks are answered through Robolectric's shadow of the activity.
 * Each upload is awaited before the next one. Outcomes are checked on screen and in the stub's
 * taskEnrollments, taskAssets and taskExecutions maps, each read under the state's lock.
 */
package com.ad.app.tasks

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.ad.app.MainActivity
import com.ad.app.StubBackend
import com.ad.app.ads.AgreedUser
import com.ad.app.home.has
import com.ad.app.home.services
import com.ad.app.home.hallShown
import com.ad.app.home.shows
import com.ad.app.home.startAtHome
import com.ad.app.login.signInSeed
import com.ad.app.settleUntil
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.ExecutionRoutes

/** A task's detail opened from the hall: its summary, the enrolment form (with an image) and the claim of a batch. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1600dp")
class TaskDetailTest {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Order matters: the stub runs before AgreedUser and the activity launch, and it outlives
     * both.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(backend).around(AgreedUser()).around(compose)

    /** Taps the first node showing [text], scrolled into view where it sits in a scrolled list. */
    private fun tap(text: String) = compose.onAllNodes(hasText(text)).onFirst().also { runCatching { it.performScrollTo() } }
        .performSemanticsAction(SemanticsActions.OnClick)

    /** From home, signed in as [phone] when given, opens the hall and the task [title]. */
    private fun openTask(title: String, phone: String? = null) {
        compose.startAtHome()
        // Signs in only when a phone is given; otherwise the test carries on as the default guest.
        phone?.let { compose.signInSeed(backend, it) }
        tap("任务")
        compose.settleUntil { compose.shows(title) && compose.hallShown() }
        tap(title)
        // A task shows either 报名参与 (enrol) or 开始任务 (start), depending on the task, so waiting for
        // either covers both kinds.
        compose.settleUntil { compose.shows("任务详情") && (compose.shows("报名参与") || compose.shows("开始任务")) }
    }

    /**
     * The consent checkbox's full label; hasText matches whole text by default, so it must stay
     * exact.
     */
    private val CONSENT = "我已了解报名资料用途、保留期限及任务要求，同意提交本版本资料。"

    /**
     * Copies the values under the lock, so the caller gets a snapshot list.
     */
    private fun enrolments(): List<JSONObject> = synchronized(backend.server.state) { backend.server.state.taskEnrollments.values.toList() }

    @Test
    fun aTappedTaskShowsItsDetail() {
        openTask("新品试用反馈")
        compose.settleUntil { compose.shows("使用截图") && compose.shows("报名参与") }
        // Expanding the full requirements reveals the task's longer description text.
        tap("查看完整要求与验收标准")
        compose.settleUntil { compose.shows("下载试用新品并填写使用反馈") }
    }

    @Test
    fun theFormEnrolsWithAnImageAndTheSheetLeadsToMyApplications() {
        openTask("新品试用反馈", "13900000002")
        tap("报名参与")
        compose.settleUntil { compose.shows("报名资料") }
        // The first text field is the nickname, which 请填写昵称 in the required-fields test asks for.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("小华")
        tap(CONSENT)
        pickImage(1)
        // single throws unless exactly one asset was uploaded; the asset records version_id v1.
        val asset = synchronized(backend.server.state) { backend.server.state.taskAssets.values.single() }
        assertEquals("v1", asset.getString("version_id"))
        tap("提交报名")
        compose.settleUntil { compose.shows("报名申请已提交") }
        val answers = enrolments().single().getJSONArray("answers").toString()
        // The submitted answers reference both the nickname and the uploaded asset's id, so the
        // image is stored by reference.
        assertTrue(answers, answers.contains("小华") && answers.contains(asset.getString("id")))
        tap("查看报名进度")
        // 查看报名进度 leads to 我的报名 with the new application under review (待报名审核).
        compose.settleUntil { compose.shows("我的报名") && compose.shows("待报名审核") }
    }

    /** Picks a photo in the form (the test hands the system picker's result back) and waits for its upload as the [count]th. */
    private fun pickImage(count: Int) {
        tap("选择私有图片")
        val photo = File.createTempFile("photo", ".png")
        // A 40×40 red PNG, written to the temp file, serves as the picked photo.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, photo.outputStream())
        val shadow = shadowOf(compose.activity)
        // Answers the picker intent the app started with RESULT_OK and the file's Uri.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waiting for the count n keeps uploads in order: pick n has finished before pick n+1
        // starts.
        compose.settleUntil { compose.shows("已上传 $count 张") }
    }

    @Test
    fun theFormTakesAtMostSixImages() {
        openTask("新品试用反馈", "13900000002")
        tap("报名参与")
        compose.settleUntil { compose.shows("报名资料") }
        tap(CONSENT)
        // Six picks, each awaited as the nth upload.
        for (count in 1..6) pickImage(count)
        // At six images the picker button turns disabled.
        compose.onAllNodes(hasText("选择私有图片")).onFirst().assertIsNotEnabled()
        assertEquals(6, synchronized(backend.server.state) { backend.server.state.taskAssets.size })
    }

    @Test
    fun theFormAsksForRequiredFieldsAndConsentAndAGuestMeetsTheBindWall() {
        openTask("新品试用反馈")
        tap("报名参与")
        compose.settleUntil { compose.shows("报名资料") }
        // No consent: the submit stays disabled.
        compose.onAllNodes(hasText("提交报名")).onFirst().assertIsNotEnabled()
        // Consent enables submit, so the next tap reaches validation.
        tap(CONSENT)
        tap("提交报名")
        // With an empty nickname, validation stops the submit before any request.
        compose.settleUntil { compose.shows("请填写昵称") }
        assertTrue(enrolments().isEmpty())
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("小华")
        tap("提交报名")
        // The guest's enrolment is refused with 20011: the bind wall leads to the WeChat login.
        compose.settleUntil { compose.shows("报名需要先微信登录") }
        // The refused guest enrolment leaves nothing on the stub.
        assertTrue(enrolments().isEmpty())
        tap("微信登录")
        // The WeChat login screen is recognised by its header tag, and the wall has closed.
        compose.settleUntil { compose.has("wechat-login-screen.wechat-login-screen.header") && !compose.shows("报名需要先微信登录") }
    }

    @Test
    fun claimingABatchOpensItsExecution() {
        openTask("问卷调研")
        // 问卷调研 takes no enrolment, so its detail offers 开始任务 at once.
        tap("开始任务")
        compose.settleUntil { compose.shows("选择任务批次") && compose.shows("第一批") }
        // A batch row's label is the batch name, a dot and the issue id after #.
        tap("第一批 · #i21")
        tap("领取批次")
        // Waits for the stub to record the claim before single reads it.
        compose.settleUntil { synchronized(backend.server.state) { backend.server.state.taskExecutions.isNotEmpty() } }
        val execution = synchronized(backend.server.state) { backend.server.state.taskExecutions.values.single() }
        // The execution carries its task as the definition: the task's reward shows.
        compose.settleUntil { compose.shows("任务步骤与资料") && compose.shows("奖励 200") }
        // The claim is tied to the chosen issue and to the current user.
        assertEquals("i21", execution.getString("issue_id"))
        assertEquals(compose.services.storage.userId, execution.getString("user_id"))
    }

    @Test
    fun anApprovedApplicantClaimsTheApplicationTasksBatch() {
        compose.startAtHome()
        val state = backend.server.state
        // An ENROLLED application for t1 turns its detail's action from 报名参与 into 开始任务.
        synchronized(state) { ExecutionRoutes.seedEnrollment(state, compose.services.storage.userId!!, "t1", "新品试用反馈", "ENROLLED") }
        openTask("新品试用反馈")
        tap("开始任务")
        compose.settleUntil { compose.shows("选择任务批次") && compose.shows("第一批") }
        tap("第一批 · #i11")
        tap("领取批次")
        // The application task's reward, 500, shows on the claimed execution.
        compose.settleUntil { compose.shows("任务步骤与资料") && compose.shows("奖励 500") }
        assertEquals("i11", synchronized(state) { state.taskExecutions.values.single().getString("issue_id") })
    }
}
