/*
 * Stand-in for the app's backend: an in-memory JSON server, seeded from stub/seed.json. Its
 * com.sun.net.httpserver handlers run on Jetty (jetty-http-spi), which also serves the realtime
 * WebSocket (RealtimeRoutes) on the same port. Every reply is the envelope {code, message, data}; code 0 is success. A session
 * token is handed out by the login endpoints and read back from "Authorization: Bearer <token>".
 * Start it alone with `StubServer.main(port)`; tests start it in their JVM on a free port.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.jetty.http.spi.JettyHttpServer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    /** A failed request: the envelope code, its message and the HTTP status to answer with. */
    public static final class Failure extends RuntimeException {
        final int code;
        final int status;

        public Failure(int code, String message) {
            this(code, message, 200);
        }

        public Failure(int code, String message, int status) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    /** One call: its path parameters, query, JSON body and the signed-in user, if any. */
    public static final class Call {
        public final Map<String, String> path = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        public final JSONObject body;
        public final String token;
        public final String userId;
        /** Request headers by lower-case name (the first value each). */
        public final Map<String, String> headers = new HashMap<>();

        Call(JSONObject body, String token, String userId) {
            this.body = body;
            this.token = token;
            this.userId = userId;
        }

        /** The signed-in user, or code 20001 (HTTP 401) when the token is missing or unknown. */
        public String user() {
            if (userId == null) throw new Failure(20001, "登录已失效，请重新登录", 401);
            return userId;
        }

        public int intQuery(String key, int fallback) {
            try {
                return Integer.parseInt(query.get(key));
            } catch (RuntimeException e) {
                return fallback;
            }
        }
    }

    /** A reply sent as it is, without the envelope: an image the app loads by its address. */
    public static final class Raw {
        final String contentType;
        final byte[] bytes;

        public Raw(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    public interface Handler {
        Object handle(Call call) throws JSONException;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    public final StubState state;
    private final List<Route> routes = new ArrayList<>();
    private final RealtimeRoutes realtime;
    private HttpServer http;

    public StubServer() {
        this(StubState.seeded());
    }

    public StubServer(StubState state) {
        this.state = state;
        AppRoutes.register(this);
        AdRoutes.register(this);
        HomeRoutes.register(this);
        ReadingRoutes.register(this);
        AuthRoutes.register(this);
        AccountRoutes.register(this);
        MineRoutes.register(this);
        ProfileRoutes.register(this);
        SignInRoutes.register(this);
        ExecutionRoutes.register(this);
        ArticleRoutes.register(this);
        OrderRoutes.register(this);
        TaskRoutes.register(this);
        ShopRoutes.register(this);
        WalletRoutes.register(this);
        VoucherRoutes.register(this);
        FeedbackRoutes.register(this);
        GiftRoutes.register(this);
        LeaderboardRoutes.register(this);
        InviteRoutes.register(this);
        FamilyRoutes.register(this);
        ChannelRoutes.register(this);
        realtime = new RealtimeRoutes(this);
    }

    /** Registers a route; "{name}" segments become path parameters. */
    public void route(String method, String template, Handler handler) {
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
        StringBuilder regex = new StringBuilder();
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(template.substring(last)));
        routes.add(new Route(method, Pattern.compile(regex.toString()), names, handler));
    }

    public StubServer start(int port) throws IOException {
        // The WebSocket upgrade at RealtimeRoutes.PATH comes first; every other request reaches serve.
        Server jetty = new Server();
        WebSocketUpgradeHandler upgrade = WebSocketUpgradeHandler.from(jetty, container ->
                container.addMapping(RealtimeRoutes.PATH, (request, response, callback) -> realtime.new Socket()));
        upgrade.setHandler(new ContextHandlerCollection());
        jetty.setHandler(upgrade);
        http = new JettyHttpServer(jetty, false);
        http.bind(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject envelope = new JSONObject();
        try {
            Object data = dispatch(exchange);
            if (data instanceof Raw) {
                Raw raw = (Raw) data;
                exchange.getResponseHeaders().set("Content-Type", raw.contentType);
                exchange.sendResponseHeaders(200, raw.bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(raw.bytes);
                }
                return;
            }
            envelope.put("code", 0).put("message", "ok").put("data", data == null ? JSONObject.NULL : data);
        } catch (Failure f) {
            status = f.status;
            try {
                envelope.put("code", f.code).put("message", f.getMessage()).put("data", JSONObject.NULL);
            } catch (JSONException ignored) {
            }
        } catch (Exception e) {
            status = 500;
            try {
                envelope.put("code", -2).put("message", String.valueOf(e)).put("data", JSONObject.NULL);
            } catch (JSONException ignored) {
            }
        }
        byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object dispatch(HttpExchange exchange) throws IOException, JSONException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        JSONObject body = readBody(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Call call = new Call(body, token, token == null ? null : state.userForToken(token));
        parseQuery(exchange.getRequestURI().getRawQuery(), call.query);
        exchange.getRequestHeaders().forEach((name, values) -> call.headers.put(name.toLowerCase(), values.get(0)));
        synchronized (state) {
            JSONObject caller = call.userId == null ? null : state.users.get(call.userId);
            // A disabled account is logged out on its next call (the app's forced logout).
            if (caller != null && "DISABLED".equals(caller.optString("status"))) throw new Failure(20010, StubState.DISABLED_MESSAGE);
        }
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!route.method.equals(method) || !m.matches()) continue;
            for (int i = 0; i < route.names.size(); i++) call.path.put(route.names.get(i), m.group(i + 1));
            synchronized (state) {
                return route.handler.handle(call);
            }
        }
        throw new Failure(404, "接口不存在: " + method + " " + path, 404);
    }

    private static JSONObject readBody(InputStream in) throws IOException, JSONException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static void parseQuery(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** A page of items: {items, total, page, page_size, total_pages, filters}. */
    public static JSONObject page(List<?> all, Call call, JSONArray filters) throws JSONException {
        int page = Math.max(1, call.intQuery("page", 1));
        int size = Math.max(1, call.intQuery("page_size", 20));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(all.size(), page * size); i++) items.put(all.get(i));
        return new JSONObject()
                .put("items", items)
                .put("total", all.size())
                .put("page", page)
                .put("page_size", size)
                .put("total_pages", (all.size() + size - 1) / size)
                .put("filters", filters == null ? new JSONArray() : filters);
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = new StubServer().start(port);
        System.out.println("stub server on " + server.baseUrl());
    }
}
