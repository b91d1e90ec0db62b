/*
 * Exposes the task endpoints of ApiClient as suspend functions, each wrapping its request in
 * apiCall so the outcome comes back as a LoadResult. Queries go out as parameter maps and writes
 * as JSONObject bodies, and responses are mapped into Page, TaskItem, TaskProgress,
 * TaskEvidenceImage, raw JSON or bytes. Attachments cross the wire as Base64 strings in both
 * directions. The only shared state is the injected ApiClient, and uploadExecutionAsset is the one
 * method that chains two requests.
 */
package app.api

import app.net.ApiClient
import app.net.ApiCall.call as apiCall
import app.startup.LoadResult
import app.model.Page
import app.model.TaskEvidenceImage
import app.model.TaskEvidenceValue
import app.model.TaskProgress
import app.model.TaskItem
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

class TaskClient(private val api: ApiClient) {
    suspend fun listTasks(
        scope: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
        q: String? = null,
        taskType: String? = null,
        sort: String? = "default"
    ): LoadResult<Page<TaskItem>> = apiCall {
        // Page and pageSize are sent as decimal strings, and sort falls back to "default" unless
        // the caller passes something else.
        val data = api.getWithParams(
            "/app/tasks",
            mapOf(
                "scope" to scope,
                "page" to page.toString(),
                "page_size" to pageSize.toString(),
                "q" to q,
                "task_type" to taskType,
                "sort" to sort
            )
        )
        Page.fromJson(data) { TaskItem.parse(it) }
    }

    suspend fun enroll(taskId: String, versionId: String, answers: JSONArray): LoadResult<Unit> = apiCall {
        // Consent is always sent as true, so calling this is itself the agreement; callers only
        // choose the answers and the version.
        api.post(
            "/app/tasks/$taskId/enroll",
            JSONObject()
                .put("answers", answers)
                .put("version_id", versionId)
                .put("consent", true)
        )
    }

    suspend fun listIssues(taskId: String): LoadResult<JSONArray?> = apiCall { api.list("/app/tasks/$taskId/issues") }

    suspend fun downloadAsset(assetId: String): LoadResult<ByteArray> = apiCall {
        // A null response is raised as an IllegalStateException inside apiCall rather than
        // returned as empty bytes.
        val data = api.post(
            "/app/tasks/assets/$assetId/read",
            JSONObject().put("reason", "查看任务凭证")
        ) ?: throw IllegalStateException("附件读取失败")
        // The "data" field must hold standard Base64: getString throws if it is missing, and the
        // decoder throws on malformed text.
        Base64.getDecoder().decode(data.getString("data"))
    }

    suspend fun listEnrollments(page: Int): LoadResult<Page<JSONObject>> = apiCall {
        val data = api.getWithParams("/app/tasks/enrollments", mapOf("page" to page.toString()))
        // The identity mapper keeps each enrollment as its raw JSONObject.
        Page.fromJson(data) { it }
    }

    suspend fun getPrivateEnrollment(enrollmentId: String, privateId: String, reason: String): LoadResult<JSONObject> = apiCall {
        api.post(
            "/app/tasks/enrollments/$enrollmentId/private/$privateId",
            JSONObject().put("reason", reason)
        ) ?: throw IllegalStateException("资料读取结果异常")
    }

    suspend fun listExecutions(page: Int = 1, pageSize: Int = 20, status: String? = null): LoadResult<Page<TaskProgress>> = apiCall {
        val data = api.getWithParams(
            "/app/task-executions",
            mapOf("page" to page.toString(), "page_size" to pageSize.toString(), "status" to status)
        )
        Page.fromJson(data) { TaskProgress.fromJson(it) }
    }

    suspend fun getExecution(executionId: String): LoadResult<TaskProgress> = apiCall {
        // A missing body becomes an empty JSONObject, so TaskProgress.fromJson supplies the
        // defaults instead of this call failing.
        TaskProgress.fromJson(api.getJsonObject("/app/task-executions/$executionId") ?: JSONObject())
    }

    suspend fun claimIssue(issueId: String): LoadResult<String> = apiCall {
        val data = api.post("/app/task-executions/issues/$issueId/claim", JSONObject())
        // Only the "id" field of the response is returned; a null response or a missing id fails
        // the call.
        data?.getString("id") ?: throw IllegalStateException("领取结果异常")
    }

    suspend fun abandon(executionId: String): LoadResult<Unit> = apiCall {
        api.postEmpty("/app/task-executions/$executionId/abandon")
    }

    suspend fun submitEvidence(executionId: String, evidence: List<TaskEvidenceValue>): LoadResult<Unit> = apiCall {
        // Each evidence value becomes one object keyed by its requirement code, and images are
        // sent only by their ids.
        val array = JSONArray(evidence.map { value ->
            JSONObject()
                .put("requirement_code", value.code)
                .put("text", value.text ?: JSONObject.NULL)
                .put("image_ids", JSONArray(value.images.map { it.id }))
        })
        api.post("/app/task-executions/$executionId/submit", JSONObject().put("evidence", array))
    }

    suspend fun uploadExecutionAsset(executionId: String, fieldCode: String, bytes: ByteArray): LoadResult<TaskEvidenceImage> = apiCall {
        // The upload route is keyed by task, so the execution is fetched first to learn its
        // task_id; a missing execution stops the call before anything is uploaded.
        val execution = api.getJsonObject("/app/task-executions/$executionId") ?: throw IllegalStateException("执行单不存在")
        val taskId = execution.getString("task_id")
        val data = api.post(
            "/app/tasks/$taskId/assets",
            JSONObject()
                .put("execution_id", executionId)
                .put("field_code", fieldCode)
                .put("data", Base64.getEncoder().encodeToString(bytes))
        ) ?: throw IllegalStateException("截图上传结果异常")
        // The uploaded asset is referenced as a private resource by its id
        TaskEvidenceImage(data.getString("id"), "private:${data.getString("id")}")
    }

    /**
     * Same upload route as uploadExecutionAsset, but tied to a task version instead of an
     * execution, and it returns the bare id.
     */
    suspend fun uploadAsset(taskId: String, fieldCode: String, bytes: ByteArray, versionId: String): LoadResult<String> = apiCall {
        val data = api.post(
            "/app/tasks/$taskId/assets",
            JSONObject()
                .put("field_code", fieldCode)
                .put("version_id", versionId)
                .put("data", Base64.getEncoder().encodeToString(bytes))
        )
        data?.getString("id") ?: throw IllegalStateException("附件上传结果异常")
    }

    suspend fun reportIssue(taskId: String, issueId: String?): LoadResult<TaskItem> = apiCall {
        // A null issueId is still placed in the query map, and a null response is parsed as an
        // empty object.
        val data = api.getWithParams("/app/tasks/$taskId", mapOf("issue_id" to issueId))
        TaskItem.parse(data ?: JSONObject())
    }

    suspend fun appeal(executionId: String, reason: String): LoadResult<Unit> = apiCall {
        api.post("/app/tasks/appeals", JSONObject().put("execution_id", executionId).put("reason", reason))
    }
}
