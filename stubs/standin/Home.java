/*
 * Part of the backend stand-in: the home page, the earn programmes and the 帮币 exchange.
 * The fixture holds the carousel ("carousel": type and objectId of
 * what each slide opens: 1 platform activity, 2 article, 3 project, 4 tribe activity), the
 * platform activities ("platformActivities"), the articles to share ("shareArticles") and the
 * recommended projects ("recommendProjects"); the tribes, posts, goods and tribe activities are
 * Tribes' tables, and the goods are also what 帮币 buy.
 * Endpoints: getFrontPageInfoV2, changeOtherTribeFrontPageV2 (each call shows a user the next
 * batch of tribes), getMoreGoodsFrontPageV2, getHomePageActivity, helpYouEarnV6,
 * getActivityListV6, getRecommendListV6, getShareListV6, getNewOneGoodsInfo, addNewOneOrder (pays
 * with the 帮币 balance; 20003 when it is too low, the order kept in table "bngOrders").
 * Pages of the user whose session cookie (JSESSIONID, which the app syncs) they carry: the check-in
 * page activity/qiandao.html?act_id= that a scan of an activity's code opens (records the check-in in
 * "activitySignIns" and credits the activity's 帮币 once; refused a second time and once the activity
 * has ended) and activity/myindex.html (我的活动赚: the activities the user checked in at and the 帮币
 * each gave). activity/hdinfo.html shows the check-in link as text, where a venue shows the code.
 * Pages, whose buttons call the app's myJsAndroid bridge: activity/index.html, activity/hdinfo.html,
 * tjz/tjzinfo.html, fenxiang/fxz_wzxq.html, register/gz.html, bngapp/qb.html, bngapp/bngxq.html.
 * The project page tjz/tjzinfo.html takes a recommended client (name, phone: 11 digits from 1) for its user
 * (Family.pageUser), kept in table "clients" per user and project; 我的客户 tjz/tjzwdkh.html lists the user's,
 * newest first.
 */
package standin;

import static standin.BackendServer.code;
import static standin.BackendServer.obj;
import static standin.BackendServer.ok;
import static standin.BackendServer.page;
import static standin.Tribes.str;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Home {

    /** Refusals: 20000 no such user or goods, 20003 balance too low. */
    static final int NONE = 20000, TOO_POOR = 20003;
    /** An activity's check-in link, which its code at the venue carries (the app's own address). */
    static final String CHECK_IN = "http://203.0.113.9/ibsApp/page/activity/qiandao.html?act_id=";
    static final String LOG_IN_FIRST = "<p>请先登录家家帮</p>";
    static final String INVITE = "新用户注册成功加入家家帮即送10帮币，邀请亲友再送帮币，邀请越多亲友，赚取更多帮币。";
    /** The tribes the home page shows at a time. */
    static final int TRIBES_PER_BATCH = 2;

    private final BackendServer s;
    private final Tribes tribes;
    /** The batch of tribes each user sees ("换一批" moves on). */
    private final Map<String, Integer> batches = new HashMap<>();

    Home(BackendServer s, Tribes tribes) {
        this.s = s;
        this.tribes = tribes;

        s.ibs("getFrontPageInfoV2", q -> ok(List.of(obj("carouselDiagramList", s.table("carousel"),
                "interaction", hotPosts(), "tribe", tribeBatch(q.get("userId"))))));
        s.ibs("changeOtherTribeFrontPageV2", q -> {
            batches.merge(q.get("userId"), 1, Integer::sum);
            return ok(tribeBatch(q.get("userId")));
        });
        // the earn tab's carousel: the same slides less the tribe activity, numbered 2 activity, 4 article, 1 project
        s.ibs("helpYouEarnV6", q -> ok(s.table("carousel").stream().filter(c -> !c.get("type").equals("4"))
                .map(c -> obj("imgUrl", c.get("imgUrl"), "objectId", c.get("objectId"),
                        "type", Map.of("1", "2", "2", "4", "3", "1").get(c.get("type")))).collect(Collectors.toList())));
        s.ibs("getMoreGoodsFrontPageV2", q -> ok(s.table("goods").stream().map(g -> obj("goodsId", g.get("goodsId"),
                "goodsName", g.get("goodsName"), "goodsTitle", g.get("goodsTitle"), "goodsPrice", g.get("goodsPrice"),
                "originalPrice", g.get("originalPrice"), "imageUrl", g.get("imageName"), "shopId", g.get("shopId"),
                "shopName", tribes.tribe(str(g, "shopId")).get("shopName"))).collect(Collectors.toList())));
        s.ibs("getHomePageActivity", q -> ok(s.table("bangActivities").stream()
                .filter(a -> !Tribes.status(a).equals("2"))
                .sorted(Comparator.comparing((Map<String, Object> a) -> !"1".equals(a.get("isTop"))))
                .map(a -> obj("activityId", a.get("activityId"), "title", a.get("title"), "image", a.get("image"),
                        "activityStatus", Tribes.status(a))).collect(Collectors.toList())));

        // ---- earn programmes ----
        s.ibs("getActivityListV6", q -> page(s.table("platformActivities").stream().map(a -> obj("actId", a.get("actId"),
                "title", a.get("title"), "imageName", a.get("imageName"), "address", a.get("address"), "money", a.get("money"),
                "beginTime", millis(a, "startTime"), "endTime", millis(a, "endTime"), "beginTimeStr", a.get("startTime"),
                "endTimeStr", a.get("endTime"), "stauts", Tribes.status(a))).collect(Collectors.toList()), q.get("mid")));
        s.ibs("getRecommendListV6", q -> page(s.table("recommendProjects"), q.get("mid")));
        s.ibs("getShareListV6", q -> page(s.table("shareArticles").stream().map(a -> {
            Map<String, Object> row = new HashMap<>(a);
            row.put("endTimeStr", a.get("endTime"));
            return row;
        }).collect(Collectors.toList()), q.get("mid")));

        // ---- 帮币 exchange ----
        s.ibs("getNewOneGoodsInfo", q -> {
            Map<String, Object> user = s.accounts.byId(q.get("userId"));
            Map<String, Object> goods = tribes.row("goods", "goodsId", q.get("goodsId"));
            if (user == null || goods == null) {
                return code(NONE, "商品不存在");
            }
            return ok(List.of(obj("goodsName", goods.get("goodsName"), "goodsPrice", goods.get("goodsPrice"),
                    "imageUrl", goods.get("imageName"), "shopId", goods.get("shopId"),
                    "sumPrise", s.accounts.coins(q.get("userId")).toPlainString(), "address", user.getOrDefault("address", ""),
                    "nickname", user.get("nickname"), "username", user.get("username"))));
        });
        s.ibs("addNewOneOrder", q -> {
            Map<String, Object> goods = tribes.row("goods", "goodsId", q.get("goodsId"));
            if (s.accounts.byId(q.get("userId")) == null || goods == null) {
                return code(NONE, "商品不存在");
            }
            BigDecimal price = new BigDecimal(str(goods, "goodsPrice"));
            if (!s.accounts.addCoins(q.get("userId"), price.negate(), "帮币兑换")) {
                return code(TOO_POOR, "您的帮币不足");
            }
            Map<String, Object> order = new HashMap<>(q.params);
            order.put("totalPrice", price);
            order.put("createTime", System.currentTimeMillis());
            s.table("bngOrders").add(order);
            return code(202, "兑换成功");
        });

        // ---- pages: their buttons call the app through myJsAndroid ----
        s.social("ibsApp/page/activity/index.html", q -> html("带你玩", s.table("platformActivities").stream()
                .map(a -> call(str(a, "title"), "funJsFromAndroid", "活动详情", "/page/activity/hdinfo.html?act_id=" + a.get("actId")))
                .collect(Collectors.joining())));
        s.social("ibsApp/page/activity/qiandao.html", q -> {
            Map<String, Object> user = s.accounts.bySession(q.session());
            Map<String, Object> a = tribes.row("platformActivities", "actId", q.get("act_id"));
            if (user == null || a == null) {
                return html("活动签到", user == null ? LOG_IN_FIRST : "<p>活动不存在</p>");
            }
            if (Tribes.status(a).equals("2")) {
                return html(str(a, "title"), "<p>活动已经结束，不能签到</p>");
            }
            if (Tribes.checkIns(s, user).stream().anyMatch(r -> str(r, "activityId").equals(str(a, "actId")))) {
                return html(str(a, "title"), "<p>您已经签到过了</p>");
            }
            s.table("activitySignIns").add(obj("activityId", str(a, "actId"), "username", user.get("username"),
                    "nickname", user.get("nickname"), "signTime", Tribes.text(System.currentTimeMillis(), "yyyy-MM-dd HH:mm"),
                    "signPrice", str(a, "money")));
            s.accounts.addCoins(str(user, "userId"), new BigDecimal(str(a, "money")), "活动签到");
            return html(str(a, "title"), "<p>签到成功，获得 " + a.get("money") + " 帮币</p>");
        });
        s.social("ibsApp/page/activity/myindex.html", q -> {
            Map<String, Object> user = s.accounts.bySession(q.session());
            List<Map<String, Object>> mine = user == null ? List.of() : Tribes.checkIns(s, user);
            return html("我的活动赚", user == null ? LOG_IN_FIRST : mine.isEmpty() ? "<p>还没有签到过活动</p>" : mine.stream()
                    .map(r -> "<p>" + tribes.row("platformActivities", "actId", str(r, "activityId")).get("title") + " "
                            + r.get("signTime") + " 签到 +" + r.get("signPrice") + " 帮币</p>").collect(Collectors.joining()));
        });
        s.social("ibsApp/page/activity/hdinfo.html", q -> {
            Map<String, Object> a = tribes.row("platformActivities", "actId", q.get("act_id"));
            return a == null ? html("活动详情", "<p>活动不存在</p>") : html(str(a, "title"), "<p>" + a.get("startTime") + " - "
                    + a.get("endTime") + "</p><p>" + a.get("address") + "</p><p>签到可赚 " + a.get("money") + " 帮币</p>"
                    + "<p>签到码：" + CHECK_IN + a.get("actId") + "</p>"
                    + call("扫码签到", "openWebViewJsSysLoading") + call("签到记录", "searchQiandao"));
        });
        s.social("ibsApp/page/tjz/tjzinfo.html", q -> {
            Map<String, Object> p = tribes.row("recommendProjects", "projectId", q.get("projectId"));
            if (p == null) {
                return html("推荐详情", "<p>项目不存在</p>");
            }
            Map<String, Object> user = Family.pageUser(s, q);
            String said = "";
            if (q.params.containsKey("phone")) { // the form below, posted
                if (user == null) {
                    said = "请先登录";
                } else if (q.get("name").isBlank()) {
                    said = "请输入客户姓名";
                } else if (!q.get("phone").matches("1\\d{10}")) {
                    said = "请输入正确的手机号";
                } else {
                    s.table("clients").add(obj("userId", user.get("userId"), "projectId", p.get("projectId"),
                            "name", q.get("name").trim(), "phone", q.get("phone"), "time", System.currentTimeMillis()));
                    said = "推荐成功";
                }
            }
            return html(str(p, "projectName"), (said.isEmpty() ? "" : "<p>" + said + "</p>") + "<p>" + p.get("projectAddress")
                    + "</p><p>推荐佣金 " + p.get("retateMoney") + "元</p><form method=\"post\"><p>客户姓名 <input name=\"name\"></p>"
                    + "<p>手机号 <input name=\"phone\" type=\"tel\"></p><button type=\"submit\">推荐客户</button></form>");
        });
        s.social("ibsApp/page/tjz/tjzwdkh.html", q -> {
            Map<String, Object> user = Family.pageUser(s, q);
            if (user == null) {
                return html("我的客户", "<p>请先登录</p>");
            }
            List<Map<String, Object>> clients = tribes.rows("clients", "userId", str(user, "userId"));
            StringBuilder list = new StringBuilder(clients.isEmpty() ? "<p>还没有推荐客户</p>" : "");
            for (int i = clients.size() - 1; i >= 0; i--) {
                Map<String, Object> c = clients.get(i);
                list.append("<p>").append(c.get("name")).append(' ').append(c.get("phone")).append(' ')
                        .append(tribes.row("recommendProjects", "projectId", str(c, "projectId")).get("projectName")).append(' ')
                        .append(Tribes.text(c.get("time"), "yyyy-MM-dd")).append("</p>");
            }
            return html("我的客户", list.toString());
        });
        s.social("ibsApp/page/fenxiang/fxz_wzxq.html", q -> {
            Map<String, Object> a = tribes.row("shareArticles", "shareId", q.get("share_id"));
            String link = "http://203.0.113.9/ibsApp/page/fenxiang/fxz_wzxq.html?share_id=" + q.get("share_id") + "&userId=" + q.get("userId");
            // WebViewActivity's share button runs the page's shareTo()
            return a == null ? html("文章详情", "<p>文章不存在</p>") : html(str(a, "title"), "<p>" + a.get("intro") + "</p>"
                    + "<script>function shareTo(){" + js("shareDetail", a.get("title"), a.get("intro"), link, a.get("logoImg")) + "}</script>"
                    + "<button onclick=\"shareTo()\">分享</button>");
        });
        s.social("ibsApp/page/register/gz.html", q -> html("邀友赚", "<p>" + INVITE + "</p>" + call("邀请好友", "shareDetail",
                "注册邀友送帮币，购物冲抵更省钱！", INVITE,
                "http://java.invite-service.example/ibs/ibs/judgeWhetherTheUserRegistration?user_id=" + q.get("userId"),
                "http://203.0.113.9/ibs/page/register/images/sharelogo.png")));
        s.social("ibsApp/page/bngapp/qb.html", q -> html("帮你购", s.table("goods").stream()
                .map(g -> call(g.get("goodsName") + " " + g.get("goodsPrice") + "帮币", "openWebViewJsStopLoading", "商品详情",
                        "/page/bngapp/bngxq.html?goodsId=" + g.get("goodsId"))).collect(Collectors.joining())));
        s.social("ibsApp/page/bngapp/bngxq.html", q -> {
            Map<String, Object> g = tribes.row("goods", "goodsId", q.get("goodsId"));
            return g == null ? html("商品详情", "<p>商品不存在</p>") : html(str(g, "goodsName"), "<p>" + g.get("goodsTitle")
                    + "</p><p>" + g.get("goodsPrice") + "帮币</p>" + call("兑换", "openOrderInfoViewJsStopLoading", g.get("goodsId")));
        });
    }

    /** The three posts with the most likes and comments, newest first among equals. */
    private List<Object> hotPosts() {
        List<Map<String, Object>> posts = new ArrayList<>(s.table("topics"));
        posts.sort(Comparator.comparing((Map<String, Object> p) -> ((Number) p.get("createTime")).longValue()).reversed());
        posts.sort(Comparator.comparing((Map<String, Object> p) -> -(tribes.likeCount("topic", p.get("publishId"))
                + tribes.discussions(p.get("publishId")).size())));
        return posts.stream().limit(3).map(p -> {
            @SuppressWarnings("unchecked")
            List<String> tags = (List<String>) p.get("tags");
            Map<String, Object> tag = tags.isEmpty() ? null : tribes.row("tags", "tagsId", tags.get(0));
            return obj("publishId", p.get("publishId"), "topic", p.get("topic"), "iconUrl", p.get("face"),
                    "tagsName", tag == null ? "" : tag.get("tagsName"), "tribeId", p.get("tribeId"),
                    "shopName", tribes.tribe(str(p, "tribeId")).get("shopName"));
        }).collect(Collectors.toList());
    }

    /** The user's current batch of tribes, with its follow state. */
    private List<Object> tribeBatch(String userId) {
        List<Map<String, Object>> all = s.table("tribes");
        int from = batches.getOrDefault(userId, 0) * TRIBES_PER_BATCH % all.size();
        List<Object> batch = new ArrayList<>();
        for (int i = 0; i < Math.min(TRIBES_PER_BATCH, all.size()); i++) {
            Map<String, Object> t = all.get((from + i) % all.size());
            String id = str(t, "shopId");
            batch.add(obj("shopId", id, "shopName", t.get("shopName"), "shopImages", t.get("shopLogo"),
                    "attentionNum", String.valueOf(tribes.followers(id).size()),
                    "contentNum", String.valueOf(tribes.topicsOf(id).size()),
                    "isattention", tribes.follows(userId, id) ? "1" : "0"));
        }
        return batch;
    }

    static long millis(Map<String, Object> row, String key) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(str(row, key)).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A call of the app's bridge from a page's script, e.g. myJsAndroid.closeActivityJs(). */
    static String js(String method, Object... args) {
        return "myJsAndroid." + method + "(" + Arrays.stream(args).map(a -> "'" + a + "'").collect(Collectors.joining(",")) + ");";
    }

    static String call(String label, String method, Object... args) {
        return "<p><button onclick=\"" + js(method, args) + "\">" + label + "</button></p>";
    }

    static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + body + "</body></html>";
    }
}
