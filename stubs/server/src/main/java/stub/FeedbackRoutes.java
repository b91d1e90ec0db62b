/*
 * The feedback tickets' endpoints: the categories, a ticket created with its first message, the
 * caller's tickets listed by status, one ticket with its conversation, a reply (which puts the
 * ticket back to PENDING), and screenshots uploaded as base64 and served back as bytes at the url
 * the upload returns. reply is support's answer, for tests.
 */
package stub;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FeedbackRoutes {
    private static final String[][] CATEGORIES = {{"ACCOUNT", "账号问题"}, {"REWARD", "收益问题"}, {"ORDER", "订单问题"}, {"OTHER", "其他"}};
    private static final String[][] STATUSES = {{"PENDING", "待处理"}, {"REPLIED", "已回复"}, {"CLOSED", "已关闭"}};

    private FeedbackRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("GET", "/app/feedback/categories", call -> {
            JSONArray items = new JSONArray();
            for (String[] c : CATEGORIES) items.put(new JSONObject().put("code", c[0]).put("name", c[1]));
            return new JSONObject().put("items", items);
        });
        // {data: base64 image} -> {url}; the bytes are served at that url.
        server.route("POST", "/app/feedback/images", call -> {
            String userId = call.user();
            byte[] image;
            try {
                image = Base64.getDecoder().decode(call.body.optString("data"));
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            if (image.length == 0) throw new StubServer.Failure(40001, "图片不能为空");
            String file = userId + "-" + StubServer.newId();
            state.feedbackImages.put(file, image);
            return new JSONObject().put("url", "/app/media/feedback/" + file);
        });
        server.route("GET", "/app/media/feedback/{file}", call -> {
            byte[] image = state.feedbackImages.get(call.path.get("file"));
            if (image == null) throw new StubServer.Failure(404, "图片不存在", 404);
            return new StubServer.Raw(image.length > 1 && (image[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg", image);
        });
        server.route("POST", "/app/feedback", call -> {
            String userId = call.user();
            String name = null;
            for (String[] c : CATEGORIES) if (c[0].equals(call.body.optString("category_code"))) name = c[1];
            if (name == null) throw new StubServer.Failure(40001, "请选择问题类型");
            JSONObject message = message(state, userId, call.body, "content");
            String now = message.getString("created_at");
            JSONObject ticket = new JSONObject()
                    .put("id", String.valueOf(state.feedbackTickets.size() + 1001))
                    .put("user_id", userId)
                    .put("category", new JSONObject().put("code", call.body.optString("category_code")).put("name", name))
                    .put("created_at", now)
                    .put("closed_at", JSONObject.NULL)
                    .put("messages", new JSONArray().put(message));
            status(ticket, "PENDING");
            state.feedbackTickets.put(ticket.getString("id"), ticket);
            return ticket;
        });
        server.route("GET", "/app/feedback", call -> {
            String userId = call.user();
            String status = call.query.getOrDefault("status", "");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject ticket : state.feedbackTickets.values()) {
                if (userId.equals(ticket.optString("user_id")) && (status.isEmpty() || status.equals(ticket.optString("status")))) mine.add(0, summary(ticket));
            }
            JSONArray filters = new JSONArray();
            for (String[] s : STATUSES) filters.put(new JSONObject().put("key", s[0]).put("label", s[1]));
            return StubServer.page(mine, call, filters);
        });
        server.route("GET", "/app/feedback/{id}", call -> ticket(state, call));
        // {body, images}: the user's reply; the ticket is open again.
        server.route("POST", "/app/feedback/{id}/messages", call -> {
            JSONObject ticket = ticket(state, call);
            if ("CLOSED".equals(ticket.optString("status"))) throw new StubServer.Failure(130004, "工单已关闭");
            ticket.getJSONArray("messages").put(message(state, call.user(), call.body, "body"));
            status(ticket, "PENDING");
            return ticket;
        });
    }

    /** A message of the user from [field] and images; at least one of them, at most 3 images, each one uploaded here. */
    private static JSONObject message(StubState state, String userId, JSONObject body, String field) throws JSONException {
        String text = body.optString(field).trim();
        JSONArray images = body.optJSONArray("images");
        if (images == null) images = new JSONArray();
        if (images.length() > 3) throw new StubServer.Failure(40001, "最多上传 3 张截图");
        for (int i = 0; i < images.length(); i++) {
            String url = images.optString(i);
            if (!url.startsWith("/app/media/feedback/" + userId + "-") || !state.feedbackImages.containsKey(url.substring(url.lastIndexOf('/') + 1))) {
                throw new StubServer.Failure(40001, "截图无效，请重新上传");
            }
        }
        if (text.isEmpty() && images.length() == 0) throw new StubServer.Failure(40001, "请填写问题描述");
        return new JSONObject()
                .put("id", StubServer.newId())
                .put("author", "USER")
                .put("author_label", "我")
                .put("body", text)
                .put("images", images)
                .put("created_at", OffsetDateTime.now().toString());
    }

    /** Support's reply to a ticket: a STAFF message, the ticket REPLIED, and feedback.reply on its owner's sockets. */
    public static JSONObject reply(StubState state, String ticketId, String body) throws JSONException {
        JSONObject ticket = state.feedbackTickets.get(ticketId);
        JSONObject message = new JSONObject()
                .put("id", StubServer.newId())
                .put("author", "STAFF")
                .put("author_label", "客服")
                .put("body", body)
                .put("images", new JSONArray())
                .put("created_at", OffsetDateTime.now().toString());
        ticket.getJSONArray("messages").put(message);
        status(ticket, "REPLIED");
        state.event(ticket.getString("user_id"), null, "feedback.reply", new JSONObject().put("ticket_id", ticketId).put("message", message));
        return message;
    }

    /** Sets the status and its label. */
    static void status(JSONObject ticket, String status) throws JSONException {
        for (String[] s : STATUSES) if (s[0].equals(status)) ticket.put("status", s[0]).put("status_label", s[1]);
    }

    /** The caller's ticket, or 130003 when there is none under that id. */
    private static JSONObject ticket(StubState state, StubServer.Call call) {
        JSONObject ticket = state.feedbackTickets.get(call.path.get("id"));
        if (ticket == null || !call.user().equals(ticket.optString("user_id"))) throw new StubServer.Failure(130003, "工单不存在");
        return ticket;
    }

    /** The list's form: the first message as summary, the last staff reply and the counts. */
    private static JSONObject summary(JSONObject ticket) throws JSONException {
        JSONArray messages = ticket.getJSONArray("messages");
        int images = 0;
        JSONObject lastReply = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.getJSONObject(i);
            images += m.getJSONArray("images").length();
            if ("STAFF".equals(m.optString("author"))) lastReply = m;
        }
        JSONObject last = messages.getJSONObject(messages.length() - 1);
        return new JSONObject()
                .put("id", ticket.getString("id"))
                .put("category", ticket.getJSONObject("category"))
                .put("status", ticket.getString("status"))
                .put("status_label", ticket.getString("status_label"))
                .put("summary", messages.getJSONObject(0).optString("body"))
                .put("last_reply", lastReply == null ? JSONObject.NULL : lastReply)
                .put("image_count", images)
                .put("message_count", messages.length())
                .put("last_message_at", last.getString("created_at"))
                .put("created_at", ticket.getString("created_at"));
    }
}
