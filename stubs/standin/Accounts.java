/*
 * Part of the backend stand-in: accounts. Register with an SMS code,
 * login with a fresh token and session per login, password reset and change, the update check, and
 * the city and community pickers from the fixture. SMS codes are random and printed on the console.
 * Users live in memory, keyed by phone; the fixture may seed some ("users" rows).
 * Each user's 帮币 balance and its record of changes (addCoins, coinRecord), and the person centre's
 * pages for them: hongbao/mybalance.html (the balance), activity/myzqjl.html (its changes, newest
 * first) and grzx/zhangdan.html (the bill: paid orders, 帮币 exchanges and bought vouchers, read
 * from the tables "orders", "bngOrders" and "myVouchers").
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Accounts {

    /** Refusal codes: 20000 no such user, 20001 wrong password, 20002 wrong SMS code, 20015 phone taken. */
    static final int NO_USER = 20000, WRONG_PASSWORD = 20001, WRONG_CODE = 20002, REGISTERED = 20015;
    /** The order states (payStatus) that Shops counts as paid. */
    private static final List<String> PAID = List.of("1", "2", "3", "8", "9", "10");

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

        // ---- the person centre's pages of the user in the query ----
        page(server, "hongbao/mybalance.html", "我的余额", userId -> "<p>帮币余额：" + coins(userId).toPlainString() + "</p>");
        page(server, "activity/myzqjl.html", "我的赚钱明细", userId -> lines(coinRecord(userId).stream().map(r -> line(r.get("time"),
                (((BigDecimal) r.get("amount")).signum() > 0 ? "+" : "") + ((BigDecimal) r.get("amount")).toPlainString()
                        + " " + r.get("what"))), "暂无明细"));
        page(server, "grzx/zhangdan.html", "我的账单", userId -> bill(server, userId));
    }

    /** A page about the user of the query's userId; a short message when there is no such user. */
    private void page(BackendServer server, String path, String title, Function<String, String> body) {
        server.social("ibsApp/page/" + path, q -> Home.html(title, byId(q.get("userId")) == null ? "<p>用户不存在</p>"
                : body.apply(q.get("userId"))));
    }

    /** The user's paid orders, 帮币 exchanges and bought vouchers (a returned one aside), newest first. */
    private static String bill(BackendServer server, String userId) {
        Stream<Map<String, Object>> orders = mine(server, "orders", userId).filter(o -> PAID.contains(o.get("payStatus")))
                .map(o -> obj("createTime", o.get("createTime"), "text", "订单 " + goods(server, "goods", o).get("goodsName") + " "
                        + o.get("payMoney") + "元 + " + o.get("buyBbTotal") + "帮币"));
        Stream<Map<String, Object>> exchanges = mine(server, "bngOrders", userId).map(o -> obj("createTime", o.get("createTime"),
                "text", "帮币兑换 " + goods(server, "goods", o).get("goodsName") + " " + o.get("totalPrice") + "帮币"));
        Stream<Map<String, Object>> vouchers = mine(server, "myVouchers", userId).filter(v -> !"4".equals(v.get("status")))
                .map(v -> obj("createTime", v.get("createTime"), "text", "购买代金券 " + goods(server, "vouchers", v).get("goodsName")
                        + " " + goods(server, "vouchers", v).get("goodsPrice") + "帮币"));
        return lines(Stream.concat(orders, Stream.concat(exchanges, vouchers))
                .sorted(Comparator.comparing((Map<String, Object> r) -> ((Number) r.get("createTime")).longValue()).reversed())
                .map(r -> line(r.get("createTime"), (String) r.get("text"))), "暂无账单");
    }

    private static Stream<Map<String, Object>> mine(BackendServer server, String table, String userId) {
        return server.table(table).stream().filter(r -> userId.equals(r.get("userId")));
    }

    /** The row's goods in the table ("goods" or "vouchers"). */
    private static Map<String, Object> goods(BackendServer server, String table, Map<String, Object> row) {
        return server.table(table).stream().filter(g -> g.get("goodsId").equals(row.get("goodsId"))).findFirst().orElse(Map.of());
    }

    private static String line(Object millis, String text) {
        return "<p>" + Tribes.text(millis, "yyyy-MM-dd HH:mm") + " " + text + "</p>";
    }

    private static String lines(Stream<String> lines, String none) {
        String all = lines.collect(Collectors.joining());
        return all.isEmpty() ? "<p>" + none + "</p>" : all;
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
        return byLogin("token", token);
    }

    /** The user whose current login session this is (the page requests' JSESSIONID), null for none. */
    public Map<String, Object> bySession(String sessionId) {
        return byLogin("sessionId", sessionId);
    }

    /** The user whose current login holds this secret (field "token" or "sessionId"), null for none. */
    private Map<String, Object> byLogin(String field, String secret) {
        for (Map<String, Object> user : users.values()) {
            if (secret != null && secret.equals(user.get(field))) {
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
