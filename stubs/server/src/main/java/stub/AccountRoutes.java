/*
 * The signed-in account's own endpoints: deleting the account. A deleted account is gone from the
 * users, its sessions and its WeChat binding, so a later login with its phone or WeChat registers a
 * new account. A guest cannot delete its account.
 */
package stub;

import org.json.JSONObject;

final class AccountRoutes {
    private AccountRoutes() {
    }

    static void register(StubServer server) {
        StubState state = server.state;
        server.route("DELETE", "/app/me", call -> {
            String userId = call.user();
            JSONObject user = state.users.get(userId);
            if (user == null || user.optBoolean("is_guest", true)) throw new StubServer.Failure(40300, "游客账户不能注销");
            state.users.remove(userId);
            state.tokens.values().removeIf(userId::equals);
            state.wechatBindings.remove(userId);
            return new JSONObject();
        });
    }
}
