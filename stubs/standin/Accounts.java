/*
 * Part of the backend stand-in: accounts (analysis/server.md §2.1). Register with an SMS code,
 * login with a fresh token and session per login, password reset and change, the update check, and
 * the city and community pickers from the fixture. SMS codes are random and printed on the console.
 * Users live in memory, keyed by phone; the fixture may seed some ("users" rows).
 */
package standin;

import static standin.BackendServer.code;
import static standin.BackendServer.errCode;
import static standin.BackendServer.obj;
import static standin.BackendServer.ok;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class Accounts {

    /** Refusal codes: 20000 no such user, 20001 wrong password, 20002 wrong SMS code, 20015 phone taken. */
    static final int NO_USER = 20000, WRONG_PASSWORD = 20001, WRONG_CODE = 20002, REGISTERED = 20015;

    private final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final Map<String, String> codes = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> coinRecords = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastUserId;

    /** Runs once a user has registered, with the phone and password its chat account uses. */
    public BiConsumer<String, String> onRegister = (phone, password) -> { };
    /** Runs at each login, with the phone. */
    public Consumer<String> onLogin = phone -> { };

    Accounts(BackendServer server) {
        for (Map<String, Object> user : server.table("users")) {
            user.put("userId", String.valueOf(user.get("userId")));
            users.put((String) user.get("username"), user);
            lastUserId = Math.max(lastUserId, Integer.parseInt((String) user.get("userId")));
        }

        server.ibs("getNewIndentifyCode", q -> {
            if (users.containsKey(q.get("username"))) {
                return code(REGISTERED, "该手机号已被注册");
            }
            return sendCode(q.get("username"));
        });
        server.ibs("checkNumNew", q -> codeMatches(q) ? code(202, "") : code(WRONG_CODE, "验证码错误"));
        server.ibs("register", q -> {
            String phone = q.get("username");
            if (users.containsKey(phone)) {
                return code(REGISTERED, "该手机号已被注册");
            }
            if (!codeMatches(q)) {
                return code(WRONG_CODE, "验证码错误");
            }
            codes.remove(phone);
            users.put(phone, obj("userId", String.valueOf(++lastUserId), "username", phone, "password", q.get("password"),
                    "nickname", q.get("nickname"), "face", q.get("face"), "telNumber", phone, "signature", "",
                    "isShopManage", "0", "shopId", "", "sumPrise", BigDecimal.ZERO));
            onRegister.accept(phone, q.get("password"));
            return code(202, "注册成功");
        });
        server.ibs("doLogin", q -> {
            Map<String, Object> user = users.get(q.get("username"));
            if (user == null || !user.get("password").equals(q.get("password"))) {
                return code(WRONG_PASSWORD, "手机号或密码错误");
            }
            user.put("token", newSecret());
            user.put("sessionId", newSecret());
            q.setCookie("JSESSIONID=" + user.get("sessionId") + "; Path=/");
            onLogin.accept(q.get("username"));
            Map<String, Object> row = new LinkedHashMap<>(user);
            row.remove("password");
            return ok(Collections.singletonList(row));
        });
        server.ibs("user/getResetCode", q -> {
            if (!users.containsKey(q.get("username"))) {
                return code(NO_USER, "该手机号未注册");
            }
            return sendCode(q.get("username"));
        });
        server.ibs("user/findpass", q -> {
            Map<String, Object> user = users.get(q.get("username"));
            if (user == null) {
                return code(NO_USER, "该手机号未注册");
            }
            if (!codeMatches(q)) {
                return code(WRONG_CODE, "验证码错误");
            }
            codes.remove(q.get("username"));
            user.put("password", q.get("password"));
            return code(200, "");
        });
        server.ibs("user/editpass", q -> {
            Map<String, Object> user = byId(q.get("userId"));
            if (user == null) {
                return code(NO_USER, "用户不存在");
            }
            if (!user.get("password").equals(q.get("oldpass"))) {
                return code(WRONG_PASSWORD, "原密码错误");
            }
            user.put("password", q.get("newpass"));
            return code(200, "");
        });

        // legacy feedback: an unknown token (the user logged in elsewhere) answers 000001
        server.social("user/callback", q -> byToken(q.token()) == null ? errCode("000001", "登录已失效,请重新登录")
                : errCode("200", ""));

        // the update check and the profile pickers read the fixture
        server.ibs("user/CheckNewVersion", q -> ok(server.table("version")));
        server.ibs("getNewAllCityInfo", q -> ok(server.table("cities")));
        server.ibs("getNewAllcommunityInfo", q -> ok(server.table("communities")));
    }

    public Map<String, Object> byPhone(String phone) {
        return users.get(phone);
    }

    /** Every user, in the order they registered. */
    public Collection<Map<String, Object>> all() {
        return users.values();
    }

    public Map<String, Object> byId(String userId) {
        for (Map<String, Object> user : users.values()) {
            if (user.get("userId").equals(userId)) {
                return user;
            }
        }
        return null;
    }

    /** The user whose current login token this is, null for none (then 30005 / errCode "000001"). */
    public Map<String, Object> byToken(String token) {
        for (Map<String, Object> user : users.values()) {
            if (token != null && token.equals(user.get("token"))) {
                return user;
            }
        }
        return null;
    }

    /** The user whose current login session this is (the page requests' JSESSIONID), null for none. */
    public Map<String, Object> bySession(String sessionId) {
        for (Map<String, Object> user : users.values()) {
            if (sessionId != null && sessionId.equals(user.get("sessionId"))) {
                return user;
            }
        }
        return null;
    }

    /** The user's 帮币 balance ("sumPrise", with two decimals as the app enters them), 0 for a new user. */
    public synchronized BigDecimal coins(String userId) {
        return new BigDecimal(String.valueOf(byId(userId).getOrDefault("sumPrise", BigDecimal.ZERO)));
    }

    /**
     * Adds 帮币, or takes them when negative, and keeps the change in the user's record with what it was
     * for; false, and nothing taken, when the balance is too low.
     */
    public synchronized boolean addCoins(String userId, BigDecimal amount, String what) {
        BigDecimal balance = coins(userId).add(amount);
        if (balance.signum() < 0) {
            return false;
        }
        byId(userId).put("sumPrise", balance);
        coinRecords.computeIfAbsent(userId, id -> new ArrayList<>()).add(0,
                obj("time", System.currentTimeMillis(), "amount", amount, "what", what));
        return true;
    }

    /** The user's changes of the balance, newest first: time, amount and what it was for. */
    public synchronized List<Map<String, Object>> coinRecord(String userId) {
        return new ArrayList<>(coinRecords.getOrDefault(userId, Collections.emptyList()));
    }

    private Map<String, Object> sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("SMS code for " + phone + ": " + code);
        return code(200, "");
    }

    private boolean codeMatches(Request q) {
        return !q.get("num").isEmpty() && q.get("num").equals(codes.get(q.get("username")));
    }

    private String newSecret() {
        return String.format("%032x", new BigInteger(128, random));
    }
}
