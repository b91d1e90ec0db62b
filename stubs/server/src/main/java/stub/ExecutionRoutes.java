package stub;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task executions, their evidence assets and appeals, and my enrolment applications: the list
 * with status filters, the detail, submit (to review), abandon (releases the place), approval with
 * its reward credited once, uploaded images kept and read back, private answers revealed.
 */
public final class ExecutionRoutes {
    private ExecutionRoutes() {
    }

    static final String[] STATUSES = {"IN_PROGRESS", "SUBMITTED", "RETURNED", "APPROVED", "REJECTED"};
    static final String[] LABELS = {"执行中", "待验收", "待补充", "已通过", "未通过"};

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/task-executions", call -> {
            String user = call.user();
            String status = call.query.get("status");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject e : state.taskExecutions.values()) {
                if (!user.equals(e.optString("user_id")) || "ABANDONED".equals(e.optString("status"))) continue;
                if (status == null || status.isEmpty() || status.equals(e.optString("status"))) mine.add(e);
            }
            JSONArray filters = new JSONArray();
            for (int i = 0; i < STATUSES.length; i++) filters.put(new JSONObject().put("key", STATUSES[i]).put("label", LABELS[i]));
            return StubServer.page(mine, call, filters);
        });
        server.route("GET", "/app/task-executions/{id}", call -> execution(state, call));
        server.route("POST", "/app/task-executions/{id}/submit", call -> {
            JSONObject e = execution(state, call);
            if (!e.optBoolean("can_submit")) throw new StubServer.Failure(30001, "当前状态不可提交");
            JSONArray submissions = e.getJSONArray("submissions");
            submissions.put(new JSONObject().put("id", "sub" + StubServer.newId()).put("version", submissions.length() + 1)
                    .put("status", "SUBMITTED").put("evidence", call.body.optJSONArray("evidence") == null ? new JSONArray() : call.body.getJSONArray("evidence"))
                    .put("submitted_at", AdRoutes.iso(System.currentTimeMillis())));
            return e.put("status", "SUBMITTED").put("can_submit", false).put("can_abandon", false);
        });
        server.route("POST", "/app/task-executions/{id}/abandon", call -> {
            JSONObject e = execution(state, call);
            if (!e.optBoolean("can_abandon")) throw new StubServer.Failure(30001, "当前状态不可放弃");
            e.put("status", "ABANDONED").put("can_submit", false).put("can_abandon", false);
            return null;
        });
        server.route("POST", "/app/tasks/{task_id}/assets", call -> {
            call.user();
            String id = "as" + StubServer.newId();
            state.taskAssets.put(id, new JSONObject().put("id", id).put("task_id", call.path.get("task_id"))
                    .put("user_id", call.userId).put("field_code", call.body.optString("field_code"))
                    .put("execution_id", call.body.opt("execution_id")).put("version_id", call.body.opt("version_id"))
                    .put("data", call.body.getString("data")));
            return new JSONObject().put("id", id);
        });
        server.route("POST", "/app/tasks/assets/{id}/read", call -> {
            JSONObject asset = state.taskAssets.get(call.path.get("id"));
            if (asset == null || !call.user().equals(asset.optString("user_id"))) throw new StubServer.Failure(404, "附件不存在");
            return new JSONObject().put("data", asset.getString("data"));
        });
        server.route("POST", "/app/tasks/appeals", call -> {
            JSONObject e = state.taskExecutions.get(call.body.optString("execution_id"));
            if (e == null || !call.user().equals(e.optString("user_id"))) throw new StubServer.Failure(404, "执行单不存在");
            if (!e.optBoolean("can_appeal")) throw new StubServer.Failure(30001, "当前状态不可申诉");
            JSONObject appeal = new JSONObject().put("id", "ap" + StubServer.newId()).put("status", "PENDING")
                    .put("reason", call.body.optString("reason")).put("resolution", JSONObject.NULL);
            e.getJSONArray("appeals").put(appeal);
            e.put("can_appeal", false);
            return appeal;
        });
        server.route("GET", "/app/tasks/enrollments", call -> {
            String user = call.user();
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject en : state.taskEnrollments.values()) {
                if (user.equals(en.optString("user_id"))) mine.add(publicEnrollment(en));
            }
            return StubServer.page(mine, call, null);
        });
        server.route("POST", "/app/tasks/enrollments/{id}/private/{code}", call -> {
            JSONObject en = state.taskEnrollments.get(call.path.get("id"));
            if (en == null || !call.user().equals(en.optString("user_id"))) throw new StubServer.Failure(404, "报名不存在");
            if (call.body.optString("reason").isBlank()) throw new StubServer.Failure(30001, "请填写查看原因");
            JSONArray answers = en.optJSONArray("answers");
            for (int i = 0; answers != null && i < answers.length(); i++) {
                JSONObject a = answers.getJSONObject(i);
                if (call.path.get("code").equals(a.optString("code"))) return new JSONObject().put("value", a.opt("value"));
            }
            throw new StubServer.Failure(404, "资料不存在");
        });
    }

    private static JSONObject execution(StubState state, StubServer.Call call) {
        JSONObject e = state.taskExecutions.get(call.path.get("id"));
        if (e == null || !call.user().equals(e.optString("user_id"))) throw new StubServer.Failure(404, "执行单不存在");
        return e;
    }

    /** The enrolment as listed: private answers carry no value until revealed with a reason. */
    private static JSONObject publicEnrollment(JSONObject en) throws JSONException {
        JSONObject copy = new JSONObject(en.toString());
        JSONArray answers = copy.optJSONArray("answers");
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            if (a.optBoolean("private")) a.put("value", JSONObject.NULL);
        }
        return copy;
    }

    /** An execution of the user on a task: in progress, one text and one image requirement. */
    public static JSONObject seedExecution(StubState state, String userId, String taskId, String title, int reward) throws JSONException {
        String id = "ex" + StubServer.newId();
        JSONObject definition = new JSONObject().put("id", taskId).put("title", title).put("description", "按要求完成并上传截图")
                .put("reward_amount", reward).put("task_type", "GENERAL")
                .put("acceptance", new JSONObject().put("mode", "MANUAL").put("review_hours", 24));
        JSONArray requirements = new JSONArray()
                .put(new JSONObject().put("code", "shot").put("title", "完成截图").put("instruction", "上传完成页面截图").put("kind", "IMAGE").put("min_count", 1).put("max_count", 3))
                .put(new JSONObject().put("code", "note").put("title", "账号昵称").put("instruction", "填写参与账号昵称").put("kind", "TEXT").put("min_count", 1).put("max_count", 1));
        long now = System.currentTimeMillis();
        JSONObject e = new JSONObject().put("id", id).put("task_id", taskId).put("user_id", userId).put("title", title)
                .put("status", "IN_PROGRESS").put("starts_at", AdRoutes.iso(now)).put("deadline", AdRoutes.iso(now + 86_400_000L))
                .put("can_submit", true).put("review_required", true).put("can_abandon", true).put("can_appeal", false)
                .put("execution_url", "https://example.com/task/" + taskId).put("definition", definition).put("requirements", requirements)
                .put("submissions", new JSONArray()).put("rewards", new JSONArray()).put("appeals", new JSONArray())
                .put("created_at", AdRoutes.iso(now));
        state.taskExecutions.put(id, e);
        return e;
    }

    /** An enrolment application of the user with one public and one private answer. */
    public static JSONObject seedEnrollment(StubState state, String userId, String taskId, String title, String status) throws JSONException {
        String id = "en" + StubServer.newId();
        JSONObject en = new JSONObject().put("id", id).put("task_id", taskId).put("user_id", userId).put("status", status)
                .put("created_at", AdRoutes.iso(System.currentTimeMillis())).put("reason", JSONObject.NULL)
                .put("definition", new JSONObject().put("title", title))
                .put("answers", new JSONArray()
                        .put(new JSONObject().put("code", "nick").put("value", "小明").put("private", false))
                        .put(new JSONObject().put("code", "phone").put("value", "13800000000").put("private", true)));
        state.taskEnrollments.put(id, en);
        return en;
    }

    /** Approves a submitted execution and credits its reward to the wallet, once. */
    public static JSONObject approve(StubState state, String executionId) throws JSONException {
        JSONObject e = state.taskExecutions.get(executionId);
        if (e == null) throw new IllegalArgumentException(executionId);
        if ("APPROVED".equals(e.optString("status"))) return e;
        int amount = e.getJSONObject("definition").optInt("reward_amount");
        String now = AdRoutes.iso(System.currentTimeMillis());
        state.credit(e.getString("user_id"), amount, "TASK_REWARD", e.optString("title"), now);
        e.put("status", "APPROVED").put("can_submit", false).put("can_abandon", false).put("can_appeal", false);
        JSONArray submissions = e.getJSONArray("submissions");
        if (submissions.length() > 0) submissions.getJSONObject(submissions.length() - 1).put("status", "APPROVED");
        e.getJSONArray("rewards").put(new JSONObject().put("status", "PAID").put("amount", amount).put("paid_amount", amount).put("last_error", JSONObject.NULL));
        return e;
    }
}
