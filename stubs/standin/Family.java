/*
 * Part of the backend stand-in: family and profile.
 * Friendships: addFamilyNew (a request), verifyFamily (accept or refuse), getFamilyListNew, deleteFamilyNew,
 * getMyFriendsNew, addOrRemoveFamilyMenberNew, contactsCheckNew, getNewOneFriend; the invite texts newCountMoney
 * and family/inviteinfo; the profile getUserInfoNew and completePersonInfoNew; the broker application
 * getRecommendBrokerdatailNew, addRecommendBrokerNew, updateRecommendBrokerdatailNew; the legacy user/setfamilynum.
 *
 * A request: addFamilyNew(userId: the asker, num: the phone asked), then the chat sends "bfd"; the one asked
 * answers with verifyFamily(fromId: the asker, userId: oneself, status "1" accept / "0" refuse) with its login
 * token: 30006 done, 20000 no such request, 30005 the token is not that user's current login.
 * Friendships live in the table "friendships", one row per direction, so that other areas can read them:
 * {"userId", "friendId", "status": "request" (userId asked friendId) or "friends", "by": the one who asked,
 * "family": "1" when userId counts friendId among the family}. friendIds(...), familyIds(...) and
 * areFriends(...) read it.
 * Broker applications live in the table "brokers" ({"userId", "brokerName", "brokerPhone", "cardId", "status"}):
 * "0" waits for review, "1" approved, "2" refused (then the applicant may edit it); the review is not part of
 * the app, so nothing here changes a status but a new application or an edit.
 * Pages (the user by the userId in the address, else by the login's session cookie): qrcode/yycode.html, the
 * user's registration link (the one the invite texts carry) as a QR code (drawn by zxing, a PNG in a data:
 * address) and as text; lifeCircle/llzx_gl.html and lifeCircle/cszx_gl.html, a form choosing one of the
 * "communities" / "cities" that sets the user's communityId / cityId as completePersonInfoNew does (the circles
 * of Feeds follow it) and then offers the way back to that circle (openWebHomeViewJsStopLoading 2 / 3).
 */
package standin;

import static standin.BackendServer.code;
import static standin.BackendServer.errCode;
import static standin.BackendServer.obj;
import static standin.BackendServer.ok;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class Family {

    /** Refusal codes: 20000 no such user or record, 20016 already friends, 20017 not allowed now. */
    static final int NONE = 20000, ALREADY_FRIENDS = 20016, REFUSED = 20017;
    /** verifyFamily's done code, and the code that logs the client out (completePersonInfoNew, verifyFamily). */
    static final int VERIFIED = 30006, INVALID_USER = 30005;

    private final BackendServer s;

    Family(BackendServer server) {
        s = server;

        // ---- friendships ----
        s.ibs("addFamilyNew", q -> {
            Map<String, Object> target = s.accounts.byPhone(q.get("num"));
            String me = q.get("userId");
            if (target == null) {
                return code(NONE, "该用户还没有注册家家帮");
            }
            String other = (String) target.get("userId");
            if (other.equals(me)) {
                return code(REFUSED, "不能添加自己");
            }
            if (areFriends(s, me, other)) {
                return code(ALREADY_FRIENDS, "你们已经是好友了");
            }
            if (row(me, other) == null) {
                s.table("friendships").add(obj("userId", me, "friendId", other, "status", "request", "by", me, "family", "0"));
            }
            return code(202, "");
        });
        s.ibs("verifyFamily", q -> {
            String me = q.get("userId");
            if (!loggedIn(q, me)) {
                return code(INVALID_USER, "登录已失效,请重新登录");
            }
            Map<String, Object> request = row(q.get("fromId"), me);
            if (request == null || !"request".equals(request.get("status"))) {
                return code(NONE, "该好友请求不存在");
            }
            s.table("friendships").remove(request);
            if (q.get("status").equals("1")) {
                Map<String, Object> mine = row(me, q.get("fromId"));
                s.table("friendships").remove(mine);
                for (String[] pair : new String[][] {{q.get("fromId"), me}, {me, q.get("fromId")}}) {
                    s.table("friendships").add(obj("userId", pair[0], "friendId", pair[1], "status", "friends",
                            "by", q.get("fromId"), "family", "0"));
                }
            }
            return code(VERIFIED, "");
        });
        s.ibs("getFamilyListNew", q -> {
            List<Object> rows = new ArrayList<>();
            for (String id : friendIds(s, q.get("userId"))) {
                Map<String, Object> user = s.accounts.byId(id);
                rows.add(obj("uid", id, "username", user.get("username"), "nickname", user.get("nickname"),
                        "telNumber", user.get("telNumber"), "face", user.get("face"), "markName", "",
                        "isSign", familyIds(s, q.get("userId")).contains(id) ? "Y" : "N"));
            }
            return ok(rows);
        });
        s.ibs("deleteFamilyNew", q -> {
            if (!areFriends(s, q.get("userId"), q.get("removeUid"))) {
                return code(NONE, "你们还不是好友");
            }
            s.table("friendships").remove(row(q.get("userId"), q.get("removeUid")));
            s.table("friendships").remove(row(q.get("removeUid"), q.get("userId")));
            return code(203, "");
        });
        s.ibs("getMyFriendsNew", q -> {
            List<Object> rows = new ArrayList<>();
            for (String id : friendIds(s, q.get("user_id"))) {
                Map<String, Object> user = s.accounts.byId(id);
                rows.add(obj("userId", id, "nickname", user.get("nickname"), "face", user.get("face"),
                        "ismyfamilymember", row(q.get("user_id"), id).get("family")));
            }
            return ok(rows);
        });
        // type is the member's state before the switch: "0" adds to the family, "1" takes out
        s.ibs("addOrRemoveFamilyMenberNew", q -> {
            if (!areFriends(s, q.get("user_id"), q.get("member_id"))) {
                return code(NONE, "你们还不是好友");
            }
            boolean add = q.get("type").equals("0");
            row(q.get("user_id"), q.get("member_id")).put("family", add ? "1" : "0");
            return code(add ? 202 : 203, "");
        });
        // yrel: numbers needing no action (friends, oneself), norel: registered users one may add
        s.ibs("contactsCheckNew", q -> {
            List<String> yrel = new ArrayList<>(), norel = new ArrayList<>();
            Set<String> friends = friendIds(s, q.get("userId"));
            for (String num : q.get("num").split(",")) {
                Map<String, Object> user = s.accounts.byPhone(num);
                if (user == null) {
                    continue;
                }
                String id = (String) user.get("userId");
                (id.equals(q.get("userId")) || friends.contains(id) ? yrel : norel).add(num);
            }
            return ok(Collections.singletonList(obj("yrel", String.join(",", yrel), "norel", String.join(",", norel))));
        });
        // friends invited by the user, by the friends they invited, and by those (whoever asked counts)
        s.ibs("getNewOneFriend", q -> {
            Set<String> seen = new LinkedHashSet<>(Collections.singleton(q.get("userId")));
            Set<String> ring = seen;
            int[] counts = new int[3];
            for (int level = 0; level < 3; level++) {
                Set<String> next = new LinkedHashSet<>();
                for (Map<String, Object> f : s.table("friendships")) {
                    if ("friends".equals(f.get("status")) && ring.contains(f.get("userId"))
                            && f.get("by").equals(f.get("userId"))
                            && !seen.contains(f.get("friendId"))) {
                        next.add((String) f.get("friendId"));
                    }
                }
                seen.addAll(next);
                counts[level] = next.size();
                ring = next;
            }
            return ok(Collections.singletonList(obj("oneFriendNumber", counts[0], "twoFriendNumber", counts[1],
                    "threeFriendNumber", counts[2], "result", "")));
        });

        // ---- invite texts: the registration link names the inviter ----
        s.ibs("newCountMoney", q -> {
            Map<String, Object> rule = s.table("inviteRule").get(0);
            return ok(Collections.singletonList(obj("myProfit", rule.get("myProfit"), "parentProfit",
                    rule.get("parentProfit"), "regUrl", registerUrl(q.get("userId")))));
        });
        s.ibs("family/inviteinfo", q -> {
            Map<String, Object> user = s.accounts.byId(q.get("userId"));
            if (user == null) {
                return code(NONE, "用户不存在");
            }
            return ok(Collections.singletonList(obj("content", "您好，您的家人" + user.get("nickname")
                    + "邀请您加入【家家帮】家庭相册，点击 " + registerUrl(q.get("userId")) + " 注册后即可一起看相册。")));
        });

        // ---- profile ----
        // uid is the phone number of the profile asked for; isFav 0 stranger, 1 friend, 2 oneself
        s.ibs("getUserInfoNew", q -> {
            Map<String, Object> user = s.accounts.byPhone(q.get("uid"));
            if (user == null) {
                return code(NONE, "该用户还没有注册家家帮");
            }
            String id = (String) user.get("userId");
            String isFav = id.equals(q.get("userId")) ? "2" : areFriends(s, q.get("userId"), id) ? "1" : "0";
            String birthday = (String) user.getOrDefault("birthday", "");
            return ok(Collections.singletonList(obj("isFav", isFav, "user", obj("userId", id,
                    "username", user.get("username"), "nickname", user.get("nickname"), "face", user.get("face"),
                    "sex", user.getOrDefault("sex", ""), "signature", user.get("signature"),
                    "cityId", user.getOrDefault("cityId", ""), "cityName", name("cities", "cityId", user.get("cityId"), "cityName"),
                    "communityId", user.getOrDefault("communityId", ""), "address", user.getOrDefault("address", ""),
                    "telephone", user.get("telNumber"), "birthday", birthday.isEmpty() ? null
                            : obj("time", LocalDate.parse(birthday).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli())))));
        });
        // a field that was not sent keeps its value (the avatar, city and community are sent once changed)
        s.ibs("completePersonInfoNew", q -> {
            if (!loggedIn(q, q.get("userId"))) {
                return code(INVALID_USER, "登录已失效,请重新登录");
            }
            Map<String, Object> user = s.accounts.byId(q.get("userId"));
            for (String field : new String[] {"nickname", "birthday", "sex", "face", "cityId", "communityId", "signature", "address"}) {
                if (q.params.containsKey(field)) {
                    user.put(field, q.get(field));
                }
            }
            return ok(Collections.singletonList(obj("nickname", user.get("nickname"), "face", user.get("face"),
                    "address", user.getOrDefault("address", ""), "cityId", user.getOrDefault("cityId", ""),
                    "communityId", user.getOrDefault("communityId", ""), "signature", user.get("signature"))));
        });

        // ---- broker application ----
        s.ibs("getRecommendBrokerdatailNew", q -> {
            Map<String, Object> broker = broker(q.get("userId"));
            return broker == null ? code(NONE, "") : ok(Collections.singletonList(broker));
        });
        s.ibs("addRecommendBrokerNew", q -> {
            if (broker(q.get("userId")) != null) {
                return code(REFUSED, "您已经提交过申请");
            }
            s.table("brokers").add(obj("userId", q.get("userId"), "brokerName", q.get("brokerName"),
                    "brokerPhone", q.get("brokerPhone"), "cardId", q.get("cardId"), "status", "0"));
            return code(202, "");
        });
        s.ibs("updateRecommendBrokerdatailNew", q -> {
            Map<String, Object> broker = broker(q.get("userId"));
            if (broker == null || !"2".equals(broker.get("status"))) {
                return code(REFUSED, "申请正在审核或已通过，不能修改");
            }
            broker.putAll(obj("brokerName", q.get("brokerName"), "brokerPhone", q.get("brokerPhone"),
                    "cardId", q.get("cardId"), "status", "0"));
            return code(201, "");
        });

        // ---- legacy: the family number may be set once ----
        s.social("user/setfamilynum", q -> {
            Map<String, Object> user = s.accounts.byToken(q.token());
            if (user == null) {
                return errCode("000001", "登录已失效,请重新登录");
            }
            if (user.get("num") != null) {
                return errCode("100001", "家人号只能设置一次，不能再次进行修改");
            }
            user.put("num", q.get("num"));
            return errCode("200", "");
        });

        // ---- pages: the invite QR code, the community and city settings ----
        s.social("ibsApp/page/qrcode/yycode.html", q -> {
            Map<String, Object> user = pageUser(s, q);
            if (user == null) {
                return Home.html("面对面邀友", "<p>请先登录</p>");
            }
            String link = registerUrl((String) user.get("userId"));
            return Home.html("面对面邀友", "<p><img src=\"data:image/png;base64," + qrCode(link) + "\"></p><p>" + link + "</p>");
        });
        s.social("ibsApp/page/lifeCircle/llzx_gl.html", q -> placePage(q, "communities", "community", "小区设置", "2"));
        s.social("ibsApp/page/lifeCircle/cszx_gl.html", q -> placePage(q, "cities", "city", "城市设置", "3"));
    }

    /** The user a page is for: the userId in its address, else the login whose session cookie it came with; null for none. */
    static Map<String, Object> pageUser(BackendServer s, Request q) {
        return q.get("userId").isEmpty() ? s.accounts.bySession(q.session()) : s.accounts.byId(q.get("userId"));
    }

    /**
     * The settings page of the user's community or city (place "community" or "city", rows of table): a chosen
     * row (placeId posted by the form) becomes the user's, and the page offers the way back to that circle.
     */
    private String placePage(Request q, String table, String place, String title, String circle) {
        Map<String, Object> user = pageUser(s, q);
        if (user == null) {
            return Home.html(title, "<p>请先登录</p>");
        }
        String id = place + "Id", chosen = name(table, id, q.get(id), place + "Name"), done = "";
        if (!chosen.isEmpty()) {
            user.put(id, q.get(id));
            done = "<p>已设置为 " + chosen + "</p>" + Home.call("返回", "openWebHomeViewJsStopLoading", circle);
        }
        StringBuilder form = new StringBuilder("<form method=\"post\">");
        for (Map<String, Object> row : s.table(table)) {
            String rowId = String.valueOf(row.get(id));
            form.append("<p><label><input type=\"radio\" name=\"").append(id).append("\" value=\"").append(rowId).append('"')
                    .append(rowId.equals(user.get(id)) ? " checked" : "").append('>').append(row.get(place + "Name")).append("</label></p>");
        }
        return Home.html(title, done + form + "<button type=\"submit\">保存</button></form>");
    }

    /** The text as a QR code: a PNG, in base64, that zxing's modules are drawn into. */
    private static String qrCode(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(code.getWidth(), code.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < code.getWidth(); x++) {
            for (int y = 0; y < code.getHeight(); y++) {
                image.setRGB(x, y, code.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** The users who are friends of userId (the request accepted). */
    public static Set<String> friendIds(BackendServer s, String userId) {
        return ids(s, userId, null);
    }

    /** The friends whom userId counts among the family (the family manager's switch). */
    public static Set<String> familyIds(BackendServer s, String userId) {
        return ids(s, userId, "1");
    }

    public static boolean areFriends(BackendServer s, String userId, String otherId) {
        return friendIds(s, userId).contains(otherId);
    }

    private static Set<String> ids(BackendServer s, String userId, String family) {
        Set<String> ids = new LinkedHashSet<>();
        for (Map<String, Object> f : s.table("friendships")) {
            if (f.get("userId").equals(userId) && "friends".equals(f.get("status"))
                    && (family == null || family.equals(f.get("family")))) {
                ids.add((String) f.get("friendId"));
            }
        }
        return ids;
    }

    /** The row from userId to friendId, null if none. */
    private Map<String, Object> row(String userId, String friendId) {
        for (Map<String, Object> f : s.table("friendships")) {
            if (f.get("userId").equals(userId) && f.get("friendId").equals(friendId)) {
                return f;
            }
        }
        return null;
    }

    /** The token belongs to the user's current login (a login elsewhere makes it stale). */
    private boolean loggedIn(Request q, String userId) {
        Map<String, Object> user = s.accounts.byToken(q.token());
        return user != null && user.get("userId").equals(userId);
    }

    private Map<String, Object> broker(String userId) {
        for (Map<String, Object> broker : s.table("brokers")) {
            if (broker.get("userId").equals(userId)) {
                return broker;
            }
        }
        return null;
    }

    private String name(String table, String idField, Object id, String nameField) {
        for (Map<String, Object> row : s.table(table)) {
            if (String.valueOf(row.get(idField)).equals(id)) {
                return (String) row.get(nameField);
            }
        }
        return "";
    }

    private String registerUrl(String userId) {
        return s.url() + "/ibsApp/page/register/yyzc.html?userId=" + userId;
    }
}
