/*
 * The realtime channel: GET /app/realtime/ticket hands the caller a one-time ticket bound to its
 * session token, with the socket's timings; the WebSocket at /app/realtime/ws (Jetty's, on the
 * server's own port) takes that ticket as its first frame and answers "ready", then
 * "heartbeat.ack" to each heartbeat. Any other first frame closes the socket. StubState's changes
 * (credits, account status, revoked sessions, maintenance, support replies) reach the open sockets
 * they concern through send.
 */
package stub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONException;
import org.json.JSONObject;

final class RealtimeRoutes implements StubState.Sockets {
    static final String PATH = "/app/realtime/ws";

    private final StubState state;
    /** Ticket to the session token it was issued for; each is taken once. */
    private final Map<String, String> tickets = new HashMap<>();
    /** The sockets whose ticket was accepted and that are still open. */
    private final List<Socket> open = new CopyOnWriteArrayList<>();

    RealtimeRoutes(StubServer server) {
        state = server.state;
        state.sockets = this;
        server.route("GET", "/app/realtime/ticket", call -> {
            call.user();
            String ticket = "rt-" + StubServer.newId();
            tickets.put(ticket, call.token);
            return new JSONObject()
                    .put("ticket", ticket)
                    .put("refresh_ms", 500)
                    .put("heartbeat_seconds", 15)
                    .put("reconnect_max_seconds", 30)
                    .put("timeout_seconds", 45);
        });
    }

    @Override
    public void send(String userId, String token, JSONObject event) {
        String text = event.toString();
        for (Socket socket : open) {
            if ((userId == null || userId.equals(socket.userId)) && (token == null || token.equals(socket.token))) {
                socket.session.sendText(text, Callback.NOOP);
            }
        }
    }

    /** One socket of the app; Jetty creates it on the upgrade. */
    public final class Socket implements Session.Listener.AutoDemanding {
        private Session session;
        private String token;
        private String userId;

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
        }

        @Override
        public void onWebSocketText(String text) {
            try {
                synchronized (state) {
                    if (userId != null) {
                        JSONObject frame = new JSONObject(text);
                        if ("heartbeat".equals(frame.optString("type"))) reply("heartbeat.ack");
                        return;
                    }
                    String ticketToken = tickets.remove(text);
                    String user = ticketToken == null ? null : state.userForToken(ticketToken);
                    if (user == null) {
                        session.close(1008, "票据无效", Callback.NOOP);
                        return;
                    }
                    token = ticketToken;
                    userId = user;
                    open.add(this);
                    reply("ready");
                }
            } catch (JSONException ignored) {
                // A frame that is no JSON gets no answer.
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            open.remove(this);
        }

        private void reply(String type) throws JSONException {
            session.sendText(new JSONObject().put("type", type).toString(), Callback.NOOP);
        }
    }
}
