package stub;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The task hall's endpoints: the list and a task with the caller's enrolment, enrolment (guests get
 * 20011), a task's batches and their claim, which opens an execution (ExecutionRoutes serves it).
 */
final class TaskRoutes {
    private TaskRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/tasks", call -> {
            String q = call.query.get("q");
            String type = call.query.get("task_type");
            List<JSONObject> all = new ArrayList<>();
            JSONArray filters = new JSONArray();
            List<String> types = new ArrayList<>();
            for (JSONObject task : state.tasks.values()) {
                if (!types.contains(task.getString("task_type"))) {
                    types.add(task.getString("task_type"));
                    filters.put(new JSONObject().put("key", task.getString("task_type")).put("label", task.optString("task_type_name")));
                }
                if (type != null && !type.isEmpty() && !type.equals(task.getString("task_type"))) continue;
                if (q != null && !q.isEmpty() && !task.getString("title").contains(q) && !task.optString("description").contains(q)) continue;
                all.add(view(state, task, call.userId));
            }
            return StubServer.page(all, call, filters);
        });
        server.route("GET", "/app/tasks/{id}", call -> view(state, task(state, call.path.get("id")), call.userId));
        server.route("POST", "/app/tasks/{id}/enroll", call -> {
            String userId = call.user();
            JSONObject task = task(state, call.path.get("id"));
            if (state.users.get(userId).optBoolean("is_guest", true)) throw new StubServer.Failure(20011, "请先登录后报名");
            if (!call.body.optBoolean("consent")) throw new StubServer.Failure(30001, "请先同意资料使用说明");
            if (enrollment(state, task.getString("id"), userId) != null) throw new StubServer.Failure(30001, "已报名");
            String id = StubServer.newId();
            boolean direct = "DIRECT".equals(task.optString("admission_mode"));
            state.taskEnrollments.put(id, new JSONObject().put("id", id).put("task_id", task.getString("id")).put("user_id", userId)
                    .put("status", direct ? "ENROLLED" : "PENDING_REVIEW").put("answers", call.body.optJSONArray("answers"))
                    .put("version_id", call.body.optString("version_id")).put("created_at", AdRoutes.iso(System.currentTimeMillis()))
                    .put("reason", JSONObject.NULL).put("definition", new JSONObject().put("title", task.getString("title"))));
            return new JSONObject().put("id", id);
        });
        server.route("GET", "/app/tasks/{id}/issues", call -> {
            JSONObject task = task(state, call.path.get("id"));
            JSONArray issues = task.optJSONArray("issues");
            JSONArray out = new JSONArray();
            boolean qualified = qualified(state, task, call.userId);
            for (int i = 0; issues != null && i < issues.length(); i++) {
                JSONObject issue = new JSONObject(issues.getJSONObject(i).toString());
                JSONObject mine = null;
                int reserved = 0;
                for (JSONObject execution : state.taskExecutions.values()) {
                    if (!issue.getString("id").equals(execution.optString("issue_id")) || "ABANDONED".equals(execution.optString("status"))) continue;
                    reserved++;
                    if (execution.optString("user_id").equals(call.userId)) mine = execution;
                }
                issue.put("reserved_count", reserved)
                        .put("execution_id", mine == null ? JSONObject.NULL : mine.getString("id"))
                        .put("execution_status", mine == null ? JSONObject.NULL : mine.getString("status"))
                        .put("can_claim", mine == null && qualified && reserved < issue.optInt("quota"))
                        .put("claim_state", mine != null ? "claimed" : !qualified ? "qualification_required" : reserved < issue.optInt("quota") ? "available" : "full");
                out.put(issue);
            }
            return out;
        });
        server.route("POST", "/app/task-executions/issues/{id}/claim", call -> {
            String userId = call.user();
            String issueId = call.path.get("id");
            for (JSONObject task : state.tasks.values()) {
                JSONArray issues = task.optJSONArray("issues");
                for (int i = 0; issues != null && i < issues.length(); i++) {
                    JSONObject issue = issues.getJSONObject(i);
                    if (!issueId.equals(issue.getString("id"))) continue;
                    if (!qualified(state, task, userId)) throw new StubServer.Failure(30001, "报名通过后才能领取批次");
                    for (JSONObject execution : state.taskExecutions.values()) {
                        if (issueId.equals(execution.optString("issue_id")) && userId.equals(execution.optString("user_id"))
                                && !"ABANDONED".equals(execution.optString("status"))) {
                            throw new StubServer.Failure(20011, "已领取该批次");
                        }
                    }
                    String id = StubServer.newId();
                    long now = System.currentTimeMillis();
                    state.taskExecutions.put(id, new JSONObject().put("id", id).put("task_id", task.getString("id")).put("issue_id", issueId)
                            .put("user_id", userId).put("title", task.getString("title")).put("status", "IN_PROGRESS")
                            .put("starts_at", AdRoutes.iso(now)).put("deadline", issue.optString("deadline"))
                            .put("can_submit", true).put("review_required", "MANUAL".equals(task.getJSONObject("acceptance").optString("mode")))
                            .put("can_abandon", true).put("can_appeal", false).put("execution_url", task.opt("execution_url"))
                            .put("definition", new JSONObject(task.toString()))
                            .put("requirements", task.optJSONArray("requirements")).put("submissions", new JSONArray())
                            .put("rewards", new JSONArray()).put("appeals", new JSONArray()).put("created_at", AdRoutes.iso(now)));
                    return new JSONObject().put("id", id);
                }
            }
            throw new StubServer.Failure(30001, "批次不存在");
        });
    }

    private static JSONObject task(StubState state, String id) {
        JSONObject task = state.tasks.get(id);
        if (task == null) throw new StubServer.Failure(30001, "任务不存在");
        return task;
    }

    static JSONObject enrollment(StubState state, String taskId, String userId) {
        if (userId == null) return null;
        for (JSONObject enrollment : state.taskEnrollments.values()) {
            if (taskId.equals(enrollment.optString("task_id")) && userId.equals(enrollment.optString("user_id"))) return enrollment;
        }
        return null;
    }

    /** A task taken by application needs the caller's enrolment approved (ENROLLED) before a claim. */
    private static boolean qualified(StubState state, JSONObject task, String userId) throws JSONException {
        if (!"APPLICATION".equals(task.optString("admission_mode"))) return true;
        JSONObject mine = enrollment(state, task.getString("id"), userId);
        return mine != null && "ENROLLED".equals(mine.optString("status"));
    }

    /** The task with the caller's enrol_state and my_enrollment; the batches stay on /issues. */
    private static JSONObject view(StubState state, JSONObject task, String userId) throws JSONException {
        JSONObject out = new JSONObject(task.toString());
        out.remove("issues");
        JSONObject mine = enrollment(state, task.getString("id"), userId);
        out.put("can_enroll", mine == null && "available".equals(task.optString("enroll_state")));
        if (mine != null) {
            out.put("enroll_state", "enrolled").put("my_enrollment", new JSONObject().put("id", mine.getString("id"))
                    .put("status", mine.getString("status")).put("reason", mine.opt("reason")).put("reward_amount", task.optInt("reward_amount")));
        }
        return out;
    }
}
