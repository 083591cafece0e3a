/*
 * Part of the backend stand-in: tribes (帮) and topics.
 * A tribe is a shop (shopId). The fixture holds the catalogue: tables "tribes", "tags", "topics"
 * (interaction posts), "goods" (base rows with shopId), "bangActivities" (tribe activities) and
 * "activitySignIns" (check-ins at the platform activities; a row names its user by phone, "username",
 * where the user has an account here, and Home's check-in page adds a row per scan). What users do
 * is kept in memory:
 * follows of tribes and tags, new posts, comments and replies, likes (once each), tips against the
 * 帮币 balance, the daily tribe sign-in, activity joins and replies, collections and reports.
 * Endpoints: getAttentionTribeList, addUserAttentionTribe, removeUserAttentionTribe, getMoreTribe,
 * getTribeInfo, getTribeUserList, getTribeGoods, getTribeInterAction, interActionTopsApp,
 * getMorePublishContentFrontPageV2, getTagsInterAction, getTribeInterActionByUserId,
 * getTribeInterActionDetail, priseInterAction, discussInterAction, replyDiscuss,
 * getTribeDiscussReplyList, getUserInfoV2, onlyAReward, getTagsByUserId, addUserAttentionTags,
 * removeUserAttentionTags, getSignInfoA, getSignInfoB, bangSignIn, publishInterAction,
 * getBangActivityList, getMoreBangActivityList, getBangActivityDetail, priseBangActivity,
 * joinBangActivity, getJoinMoreList, getActivityReplyList, publishActivityReply,
 * commentActivityReply, priseActivityReply, getActivitySignInfo, addMyCollect, getMyCollectList,
 * deleteMyCollect, addInformAgainst.
 */
package standin;

import static standin.BackendServer.code;
import static standin.BackendServer.envelope;
import static standin.BackendServer.obj;
import static standin.BackendServer.ok;
import static standin.BackendServer.page;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Tribes {

    /** Refusals: 20000 no such object, 20003 balance too low, 20014 liked already, 20107 signed in today,
     *  20108 not following, 20016 done already, 20025 activity ended, 20026 no amount. */
    static final int NONE = 20000, TOO_POOR = 20003, LIKED = 20014, DONE = 20016, SIGNED = 20107,
            NOT_FOLLOWING = 20108, ENDED = 20025, NO_TIP = 20026;

    private final BackendServer s;
    private final Set<String> follows = new HashSet<>();     // userId|tribeId
    private final Set<String> tagFollows = new HashSet<>();  // userId|tagsId
    private final Set<String> likes = new HashSet<>();       // kind|userId|objectId
    private final List<String> joins = new ArrayList<>();    // activityId|userId, in join order
    private int lastId = 1000;

    Tribes(BackendServer s) {
        this.s = s;

        // ---- tribes: follow, lists, home, members, goods ----
        s.ibs("getAttentionTribeList", q -> {
            String user = q.get("userId");
            Predicate<Map<String, Object>> named = t -> str(t, "shopName").contains(q.get("shopname"));
            List<Object> followed = new ArrayList<>(), others = new ArrayList<>();
            for (Map<String, Object> tribe : s.table("tribes")) {
                if (named.test(tribe)) {
                    (follows(user, id(tribe)) ? followed : others).add(tribeItem(tribe));
                }
            }
            long count = s.table("tribes").stream().filter(t -> follows(user, id(t))).count();
            return ok(List.of(obj("count", String.valueOf(count), "attentionTribelist", followed,
                    "recommendTribelist", others)));
        });
        s.ibs("addUserAttentionTribe", q -> tribe(q.get("tribeId")) == null ? code(NONE, "帮不存在")
                : follows.add(q.get("userId") + "|" + q.get("tribeId")) ? code(202, "关注成功") : code(DONE, "您已经关注了这个帮"));
        s.ibs("removeUserAttentionTribe", q -> follows.remove(q.get("userId") + "|" + q.get("tribeId"))
                ? code(203, "已取消关注") : code(NONE, "您没有关注这个帮"));
        s.ibs("getMoreTribe", q -> page(s.table("tribes").stream()
                .filter(t -> str(t, "shopName").contains(q.get("title")))
                .map(t -> obj("shopId", id(t), "shopName", t.get("shopName"), "shopLogo", t.get("shopLogo"),
                        "shopAddress", t.get("shopAddress"), "shopNotice", t.get("shopNotice"),
                        "tagsStr", tagsOf(t).stream().map(g -> str(g, "tagsName")).collect(Collectors.joining(",")),
                        "attentionNum", followers(id(t)).size(), "activityNum", activitiesOf(id(t)).size(),
                        "interActionNum", topicsOf(id(t)).size(), "isAttention", follows(q.get("userId"), id(t)) ? "1" : "0"))
                .collect(Collectors.toList()), q.get("nextCursor")));
        s.ibs("getTribeInfo", q -> {
            Map<String, Object> t = tribe(q.get("shopId"));
            if (t == null) {
                return code(NONE, "帮不存在");
            }
            return ok(List.of(obj("shopId", id(t), "shopName", t.get("shopName"), "tribeName", t.get("tribeName"),
                    "nickname", t.get("nickname"), "face", t.get("face"), "shopLogo", t.get("shopLogo"),
                    "shopIntro", t.get("shopIntro"), "shopAddress", t.get("shopAddress"), "shopMobile", t.get("shopMobile"),
                    "attentionNum", String.valueOf(followers(id(t)).size()),
                    "isattention", follows(q.get("userId"), id(t)) ? "1" : "0", "tagsList", tagsOf(t))));
        });
        s.ibs("getTribeUserList", q -> page(followers(q.get("tribeId")).stream().map(s.accounts::byId)
                .map(u -> obj("userId", u.get("userId"), "username", u.get("username"), "nickname", u.get("nickname"),
                        "face", u.get("face")))
                .collect(Collectors.toList()), q.get("nextCursor")));
        s.ibs("getTribeGoods", q -> page(rows("goods", "shopId", q.get("shopId")).stream()
                .map(g -> obj("goodsId", g.get("goodsId"), "goodsName", g.get("goodsName"), "goodsTitle", g.get("goodsTitle"),
                        "goodsPrice", g.get("goodsPrice"), "originalPrice", g.get("originalPrice"), "imageName", g.get("imageName")))
                .collect(Collectors.toList()), q.get("nextCursor")));

        // ---- tags ----
        s.ibs("getTagsByUserId", q -> {
            List<Object> followed = new ArrayList<>(), others = new ArrayList<>();
            for (Map<String, Object> tag : s.table("tags")) {
                (tagFollows.contains(q.get("userId") + "|" + tag.get("tagsId")) ? followed : others).add(tag);
            }
            return ok(List.of(obj("attentionList", followed, "noAttentionList", others)));
        });
        s.ibs("addUserAttentionTags", q -> row("tags", "tagsId", q.get("tagsId")) == null ? code(NONE, "话题不存在")
                : tagFollows.add(q.get("userId") + "|" + q.get("tagsId")) ? code(202, "") : code(DONE, "您已经关注了这个话题"));
        s.ibs("removeUserAttentionTags", q -> tagFollows.remove(q.get("userId") + "|" + q.get("tagsId"))
                ? code(203, "") : code(NONE, "您没有关注这个话题"));

        // ---- interaction posts (topics) ----
        s.ibs("publishInterAction", q -> {
            if (tribe(q.get("tribeId")) == null) {
                return code(NONE, "帮不存在");
            }
            Map<String, Object> user = s.accounts.byId(q.get("userId"));
            List<String> tags = new ArrayList<>();
            for (String tag : q.get("tags").split(",")) {
                if (!tag.isBlank()) {
                    tags.add(tag.trim());
                }
            }
            s.table("topics").add(obj("publishId", newId(), "tribeId", q.get("tribeId"), "userId", q.get("userId"),
                    "nickname", user.get("nickname"), "face", user.get("face"), "topic", q.get("topic"),
                    "contentInfo", q.get("content"), "createTime", System.currentTimeMillis(), "tags", tags,
                    "images", images(q.get("images")), "isTop", "0", "isEssence", "0"));
            return code(202, "发布成功");
        });
        s.ibs("getTribeInterAction", q -> page(topicRows(topicsOf(q.get("shopId"))), q.get("nextCursor")));
        s.ibs("interActionTopsApp", q -> {
            Map<String, Object> topic = row("topics", "publishId", q.get("id"));
            if (topic == null) {
                return code(NONE, "互动不存在");
            }
            topic.put("isTop", "1");
            return code(202, "置顶成功");
        });
        s.ibs("getMorePublishContentFrontPageV2", q -> {
            Set<String> wanted = new HashSet<>();
            for (String tag : q.get("tags").split(",")) {
                if (!tag.isBlank()) {
                    wanted.add(tag.trim());
                }
            }
            return page(topicRows(s.table("topics").stream().filter(p -> str(p, "topic").contains(q.get("title"))
                    && (wanted.isEmpty() || !Collections.disjoint(wanted, list(p, "tags")))).collect(Collectors.toList())),
                    q.get("nextCursor"));
        });
        s.ibs("getTagsInterAction", q -> {
            String user = q.get("userId");
            long followed = s.table("tags").stream().filter(g -> tagFollows.contains(user + "|" + g.get("tagsId"))).count();
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> p : newestFirst(s.table("topics"))) {
                Map<String, Object> tag = list(p, "tags").stream().filter(g -> tagFollows.contains(user + "|" + g))
                        .map(g -> row("tags", "tagsId", g)).findFirst().orElse(null);
                if (tag != null && str(p, "topic").contains(q.get("title"))) {
                    rows.add(obj("publishId", p.get("publishId"), "operId", p.get("userId"), "shopId", p.get("tribeId"),
                            "shopName", tribe(str(p, "tribeId")).get("shopName"), "nickname", p.get("nickname"),
                            "iconUrl", p.get("face"), "topic", p.get("topic"), "tagsName", tag.get("tagsName"),
                            "tagsColor", tag.get("tagsColor"), "typeId", "1", "hitNum", likeCount("topic", p.get("publishId")),
                            "replyNum", discussions(p.get("publishId")).size(), "userAttentionNum", followed,
                            "createTime", time(p.get("createTime")), "rownum", rows.size() + 1));
                }
            }
            return page(rows, q.get("nextCursor"));
        });
        s.ibs("getTribeInterActionByUserId", q -> page(topicRows(s.table("topics").stream()
                .filter(p -> str(p, "userId").equals(q.get("userId")) && str(p, "topic").contains(q.get("title")))
                .collect(Collectors.toList())), q.get("nextCursor")));
        s.ibs("getTribeInterActionDetail", q -> {
            Map<String, Object> p = row("topics", "publishId", q.get("publishId"));
            if (p == null) {
                return code(NONE, "互动不存在");
            }
            List<Map<String, Object>> comments = new ArrayList<>();
            for (Map<String, Object> d : discussions(p.get("publishId"))) {
                if (str(d, "parentId").isEmpty() && (!q.get("type").equals("2") || d.get("userId").equals(p.get("userId")))) {
                    comments.add(d);
                }
            }
            if (q.get("type").equals("1")) {
                Collections.reverse(comments);
            }
            Map<String, Object> paged = page(comments.stream().map(this::floor).collect(Collectors.toList()), q.get("nextCursor"));
            List<String> pics = list(p, "images");
            return envelope(200, List.of(obj("publishId", p.get("publishId"), "userId", p.get("userId"),
                    "nickname", p.get("nickname"), "face", p.get("face"), "iconUrl", pics.isEmpty() ? "" : pics.get(0),
                    "contentInfo", p.get("contentInfo"), "createTime", time(p.get("createTime")), "tip", tipOf(p),
                    "commentList", paged.get("data"))), (Integer) paged.get("previousCursor"), (Integer) paged.get("nextCursor"), "");
        });
        s.ibs("priseInterAction", q -> row("topics", "publishId", q.get("objectId")) == null ? code(NONE, "互动不存在")
                : like("topic", q.get("userId"), q.get("objectId")));
        s.ibs("discussInterAction", q -> discuss(q, q.get("hudongId"), ""));
        s.ibs("replyDiscuss", q -> {
            Map<String, Object> parent = row("discussions", "discussId", q.get("parentId"));
            return parent == null ? code(NONE, "评论不存在") : discuss(q, str(parent, "publishId"), q.get("parentId"));
        });
        s.ibs("getTribeDiscussReplyList", q -> page(discussions(q.get("publishId")).stream()
                .filter(d -> str(d, "parentId").isEmpty())
                .map(d -> obj("discussId", d.get("discussId"), "face", d.get("face"), "nickname", d.get("nickname"),
                        "createTime", time(d.get("createTime")), "contentInfo", d.get("content"),
                        "replyList", repliesTo(d).stream().map(r -> obj("replyNickName", r.get("nickname"),
                                "replyContentInfo", r.get("content"), "replyCreateTime", text(r.get("createTime"), "yyyy-MM-dd HH:mm:ss")))
                                .collect(Collectors.toList())))
                .collect(Collectors.toList()), q.get("nextCursor")));

        // ---- 帮币: balance, tips ----
        s.ibs("getUserInfoV2", q -> s.accounts.byId(q.get("userId")) == null ? code(NONE, "用户不存在")
                : ok(List.of(obj("sumPrise", s.accounts.coins(q.get("userId")).toPlainString()))));
        s.ibs("onlyAReward", q -> {
            Map<String, Object> target = q.get("type_id").equals("1") ? row("topics", "publishId", q.get("object_id"))
                    : row("discussions", "discussId", q.get("object_id"));
            if (target == null || s.accounts.byId(q.get("user_id")) == null) {
                return code(NONE, "打赏对象不存在");
            }
            BigDecimal amount = new BigDecimal(q.get("tip_prise"));
            if (amount.signum() <= 0) {
                return code(NO_TIP, "请输入打赏帮币");
            }
            if (!s.accounts.addCoins(q.get("user_id"), amount.negate(), "打赏")) {
                return code(TOO_POOR, "余额不足，请先充值");
            }
            if (s.accounts.byId(q.get("target_user_id")) != null) {
                s.accounts.addCoins(q.get("target_user_id"), amount, "收到打赏");
            }
            target.put("tip", tipOf(target).add(amount));
            return code(202, "打赏成功");
        });

        // ---- daily sign-in at a tribe ----
        s.ibs("getSignInfoA", q -> {
            Map<String, Object> t = tribe(q.get("bangId"));
            if (t == null) {
                return code(NONE, "帮不存在");
            }
            long total = rows("signIns", "bangId", q.get("bangId")).stream().mapToLong(r -> (Long) r.get("signPrice")).sum();
            return ok(List.of(obj("signMoney", String.valueOf(t.get("signMoney")), "priceTotal", String.valueOf(total),
                    "flag", signedToday(q.get("bangId"), q.get("userId")) ? "false" : "true")));
        });
        s.ibs("getSignInfoB", q -> page(newestFirst(rows("signIns", "bangId", q.get("bangId")).stream()
                .filter(r -> r.get("userId").equals(q.get("userId"))).collect(Collectors.toList())).stream()
                .map(r -> obj("signMessage", text(r.get("createTime"), "yyyy-MM-dd HH:mm"), "signPrice", String.valueOf(r.get("signPrice"))))
                .collect(Collectors.toList()), q.get("nextCursor")));
        s.ibs("bangSignIn", q -> {
            Map<String, Object> t = tribe(q.get("bangId"));
            if (t == null || s.accounts.byId(q.get("userId")) == null) {
                return code(NONE, "帮不存在");
            }
            if (!follows(q.get("userId"), q.get("bangId"))) {
                return code(NOT_FOLLOWING, "请先关注帮");
            }
            if (signedToday(q.get("bangId"), q.get("userId"))) {
                return code(SIGNED, "今天已经签到过了");
            }
            long reward = (Long) t.get("signMoney");
            s.table("signIns").add(obj("bangId", q.get("bangId"), "userId", q.get("userId"), "signPrice", reward,
                    "createTime", System.currentTimeMillis()));
            s.accounts.addCoins(q.get("userId"), BigDecimal.valueOf(reward), "帮签到");
            return code(20106, "签到成功");
        });

        // ---- tribe activities ----
        s.ibs("getBangActivityList", q -> page(activityRows(activitiesOf(q.get("shopId"))), q.get("nextCursor")));
        s.ibs("getMoreBangActivityList", q -> page(activityRows(s.table("bangActivities").stream()
                .filter(a -> str(a, "title").contains(q.get("title"))
                        && (q.get("userId").isEmpty() || joins.contains(a.get("activityId") + "|" + q.get("userId"))))
                .collect(Collectors.toList())), q.get("nextCursor")));
        s.ibs("getBangActivityDetail", q -> {
            Map<String, Object> a = row("bangActivities", "activityId", q.get("activityId"));
            if (a == null) {
                return code(NONE, "活动不存在");
            }
            Map<String, Object> t = tribe(str(a, "shopId"));
            List<Map<String, Object>> joined = joiners(str(a, "activityId"));
            return ok(List.of(obj("title", a.get("title"), "content", a.get("content"), "image", a.get("image"),
                    "startTime", a.get("startTime"), "endTime", a.get("endTime"), "address", a.get("address"),
                    "phone", a.get("phone"), "shopId", a.get("shopId"), "shopName", t.get("shopName"),
                    "shopImages", t.get("shopLogo"), "hitNum", String.valueOf(likeCount("activity", a.get("activityId"))),
                    "joinNum", String.valueOf(joined.size()), "activityStatus", status(a),
                    "activityApplyList", joined.stream().limit(5).map(u -> obj("face", u.get("face"))).collect(Collectors.toList()))));
        });
        s.ibs("priseBangActivity", q -> row("bangActivities", "activityId", q.get("objectId")) == null
                ? code(NONE, "活动不存在") : like("activity", q.get("userId"), q.get("objectId")));
        s.ibs("joinBangActivity", q -> {
            Map<String, Object> a = row("bangActivities", "activityId", q.get("activityId"));
            if (a == null || s.accounts.byId(q.get("userId")) == null) {
                return code(NONE, "活动不存在");
            }
            if (status(a).equals("2")) {
                return code(ENDED, "活动已经结束");
            }
            if (joins.contains(q.get("activityId") + "|" + q.get("userId"))) {
                return code(DONE, "您已经报名了");
            }
            joins.add(q.get("activityId") + "|" + q.get("userId"));
            return code(20024, "报名成功");
        });
        s.ibs("getJoinMoreList", q -> page(joiners(q.get("activityId")).stream()
                .map(u -> obj("face", u.get("face"), "nickname", u.get("nickname"))).collect(Collectors.toList()), q.get("nextCursor")));

        // ---- replies to tribe activities (no type) and platform activities (type 1) ----
        s.ibs("publishActivityReply", q -> {
            Map<String, Object> user = s.accounts.byId(q.get("user_id"));
            if (user == null) {
                return code(NONE, "用户不存在");
            }
            s.table("activityReplies").add(obj("replyId", newId(), "type", q.get("type"), "activityId", q.get("activity_id"),
                    "userId", q.get("user_id"), "nickname", user.get("nickname"), "face", user.get("face"),
                    "content", q.get("reply_content"), "images", images(q.get("images")), "createTime", System.currentTimeMillis()));
            return code(202, "发布成功");
        });
        s.ibs("getActivityReplyList", q -> page(newestFirst(s.table("activityReplies").stream()
                .filter(r -> r.get("type").equals(q.get("type")) && r.get("activityId").equals(q.get("activityId")))
                .collect(Collectors.toList())).stream().map(r -> {
                    List<Map<String, Object>> comments = rows("replyComments", "replyId", str(r, "replyId"));
                    return obj("replyId", r.get("replyId"), "nickname", r.get("nickname"), "face", r.get("face"),
                            "createTime", time(r.get("createTime")), "replyContent", r.get("content"),
                            "hitNum", String.valueOf(likeCount("reply", r.get("replyId"))), "commentNum", String.valueOf(comments.size()),
                            "imageList", list(r, "images").stream().map(i -> obj("imageName", i)).collect(Collectors.toList()),
                            "commentList", comments.stream().map(c -> obj("commentNickName", c.get("nickname"),
                                    "commentContent", c.get("content"))).collect(Collectors.toList()));
                }).collect(Collectors.toList()), q.get("nextCursor")));
        s.ibs("commentActivityReply", q -> {
            Map<String, Object> user = s.accounts.byId(q.get("userId"));
            if (user == null || row("activityReplies", "replyId", q.get("replyId")) == null) {
                return code(NONE, "评论不存在");
            }
            s.table("replyComments").add(obj("replyId", q.get("replyId"), "userId", q.get("userId"),
                    "nickname", user.get("nickname"), "content", q.get("content")));
            return code(202, "回复成功");
        });
        s.ibs("priseActivityReply", q -> row("activityReplies", "replyId", q.get("objectId")) == null
                ? code(NONE, "评论不存在") : like("reply", q.get("userId"), q.get("objectId")));
        s.ibs("getActivitySignInfo", q -> page(rows("activitySignIns", "activityId", q.get("activityId")).stream()
                .map(r -> obj("signMessage", r.get("nickname") + " " + r.get("signTime"), "signPrice", r.get("signPrice")))
                .collect(Collectors.toList()), q.get("nextCursor")));

        // ---- collections (1 topic, 2 activity, 3 goods) and reports ----
        s.ibs("addMyCollect", q -> {
            String table = q.get("type").equals("1") ? "topics" : q.get("type").equals("2") ? "bangActivities" : "goods";
            String key = q.get("type").equals("1") ? "publishId" : q.get("type").equals("2") ? "activityId" : "goodsId";
            if (row(table, key, q.get("objectId")) == null || s.accounts.byId(q.get("userId")) == null) {
                return code(NONE, "收藏对象不存在");
            }
            if (s.table("collects").stream().anyMatch(c -> c.get("userId").equals(q.get("userId"))
                    && c.get("type").equals(q.get("type")) && c.get("objectId").equals(q.get("objectId")))) {
                return code(DONE, "您已经收藏过了");
            }
            s.table("collects").add(obj("collectId", newId(), "userId", q.get("userId"), "type", q.get("type"),
                    "objectId", q.get("objectId"), "createTime", System.currentTimeMillis()));
            return code(202, "收藏成功");
        });
        s.ibs("getMyCollectList", q -> page(newestFirst(s.table("collects").stream()
                .filter(c -> c.get("userId").equals(q.get("userId")) && c.get("type").equals(q.get("type")))
                .collect(Collectors.toList())).stream().map(this::collectRow)
                .filter(c -> str(c, "context").contains(q.get("title")) || str(c, "goodsName").contains(q.get("title")))
                .collect(Collectors.toList()), q.get("nextCursor")));
        s.ibs("deleteMyCollect", q -> {
            List<String> ids = List.of(q.get("collectId").split(","));
            return s.table("collects").removeIf(c -> ids.contains(str(c, "collectId"))) ? code(203, "删除成功") : code(NONE, "收藏不存在");
        });
        s.ibs("addInformAgainst", q -> {
            if (q.get("content").isBlank()) {
                return code(NONE, "请输入举报内容");
            }
            s.table("reports").add(obj("userId", q.get("userId"), "objectType", q.get("objectType"),
                    "objectId", q.get("objectId"), "content", q.get("content"), "triberId", q.get("triberId")));
            return code(202, "举报成功");
        });
    }

    // ---- helpers ----

    private String newId() {
        return String.valueOf(++lastId);
    }

    static String str(Map<String, Object> row, String key) {
        Object value = row.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    static List<String> list(Map<String, Object> row, String key) {
        return (List<String>) row.getOrDefault(key, List.of());
    }

    private static String id(Map<String, Object> tribe) {
        return str(tribe, "shopId");
    }

    Map<String, Object> row(String table, String key, String value) {
        return s.table(table).stream().filter(r -> str(r, key).equals(value)).findFirst().orElse(null);
    }

    List<Map<String, Object>> rows(String table, String key, String value) {
        return s.table(table).stream().filter(r -> str(r, key).equals(value)).collect(Collectors.toList());
    }

    Map<String, Object> tribe(String shopId) {
        return row("tribes", "shopId", shopId);
    }

    boolean follows(String userId, String tribeId) {
        return follows.contains(userId + "|" + tribeId);
    }

    List<String> followers(String tribeId) {
        return follows.stream().filter(f -> f.endsWith("|" + tribeId)).map(f -> f.substring(0, f.indexOf('|')))
                .filter(u -> s.accounts.byId(u) != null).sorted().collect(Collectors.toList());
    }

    List<Map<String, Object>> tagsOf(Map<String, Object> tribe) {
        return list(tribe, "tags").stream().map(t -> row("tags", "tagsId", t)).collect(Collectors.toList());
    }

    List<Map<String, Object>> topicsOf(String tribeId) {
        return rows("topics", "tribeId", tribeId);
    }

    private List<Map<String, Object>> activitiesOf(String tribeId) {
        return rows("bangActivities", "shopId", tribeId);
    }

    List<Map<String, Object>> discussions(Object publishId) {
        return rows("discussions", "publishId", String.valueOf(publishId));
    }

    private List<Map<String, Object>> repliesTo(Map<String, Object> comment) {
        return rows("discussions", "parentId", str(comment, "discussId"));
    }

    static List<Map<String, Object>> newestFirst(List<Map<String, Object>> rows) {
        List<Map<String, Object>> sorted = new ArrayList<>(rows);
        Collections.reverse(sorted); // rows of the same millisecond: the one added last first
        sorted.sort(Comparator.comparing((Map<String, Object> r) -> ((Number) r.get("createTime")).longValue()).reversed());
        return sorted;
    }

    /** A date as the app reads it: {"time": ms}. */
    static Map<String, Object> time(Object millis) {
        return obj("time", millis);
    }

    static String text(Object millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(((Number) millis).longValue()));
    }

    /** "key|index," as the app sends uploaded images, in index order. */
    static List<String> images(String sent) {
        List<String[]> parts = new ArrayList<>();
        for (String part : sent.split(",")) {
            if (part.contains("|")) {
                parts.add(part.split("\\|"));
            }
        }
        parts.sort(Comparator.comparing((String[] p) -> Integer.parseInt(p[1].trim())));
        return parts.stream().map(p -> p[0]).collect(Collectors.toList());
    }

    private Map<String, Object> tribeItem(Map<String, Object> tribe) {
        List<Map<String, Object>> topics = newestFirst(topicsOf(id(tribe)));
        return obj("content", topics.isEmpty() ? tribe.get("shopNotice") : topics.get(0).get("topic"), "tribeId", id(tribe),
                "publishId", topics.isEmpty() ? "" : topics.get(0).get("publishId"), "shopName", tribe.get("shopName"),
                "shopImage", tribe.get("shopLogo"), "typeId", "1", "totalCount", String.valueOf(topics.size()),
                "attentionNum", String.valueOf(followers(id(tribe)).size()), "interactioncount", String.valueOf(topics.size()),
                "activitycount", String.valueOf(activitiesOf(id(tribe)).size()));
    }

    /** Posts as list rows: pinned first, then newest first. */
    private List<Object> topicRows(List<Map<String, Object>> topics) {
        List<Map<String, Object>> sorted = newestFirst(topics);
        sorted.sort(Comparator.comparing((Map<String, Object> p) -> !"1".equals(p.get("isTop"))));
        return sorted.stream().map(p -> obj("publishId", p.get("publishId"), "tribeId", p.get("tribeId"), "userId", p.get("userId"),
                "nickname", p.get("nickname"), "face", p.get("face"), "topic", p.get("topic"), "contentInfo", p.get("contentInfo"),
                "createTime", time(p.get("createTime")), "hitNum", String.valueOf(likeCount("topic", p.get("publishId"))),
                "replyNum", String.valueOf(discussions(p.get("publishId")).size()), "isTop", p.get("isTop"),
                "isEssence", p.get("isEssence"), "images", String.join(",", list(p, "images"))))
                .collect(Collectors.toList());
    }

    /** A comment as a floor of the detail page, with its latest reply. */
    private Map<String, Object> floor(Map<String, Object> d) {
        List<Map<String, Object>> replies = repliesTo(d);
        Map<String, Object> r = replies.isEmpty() ? null : replies.get(replies.size() - 1);
        List<String> pics = list(d, "images");
        return obj("discussId", d.get("discussId"), "commentUserId", d.get("userId"), "commentNickName", d.get("nickname"),
                "commentFace", d.get("face"), "commentContentInfo", d.get("content"), "commentCreateTime", time(d.get("createTime")),
                "commentfloorNum", String.valueOf(d.get("floor")), "commentStauts", "1", "commentTip", String.valueOf(tipOf(d)),
                "commentImageName", pics.isEmpty() ? "" : pics.get(0),
                "replyUserId", r == null ? "" : r.get("userId"), "replyNickName", r == null ? "" : r.get("nickname"),
                "replyFace", r == null ? "" : r.get("face"), "replyContentInfo", r == null ? "" : r.get("content"),
                "replyCreateTime", r == null ? "" : text(r.get("createTime"), "yyyy-MM-dd HH:mm:ss"),
                "replyFloorNum", r == null ? "" : String.valueOf(r.get("floor")), "replyStauts", "1",
                "replyTip", r == null ? "0" : String.valueOf(tipOf(r)));
    }

    private Map<String, Object> discuss(Request q, String publishId, String parentId) {
        Map<String, Object> user = s.accounts.byId(q.get("userId"));
        if (row("topics", "publishId", publishId) == null || user == null) {
            return code(NONE, "互动不存在");
        }
        if (q.get("content").isBlank()) {
            return code(NONE, "请输入内容");
        }
        s.table("discussions").add(obj("discussId", newId(), "publishId", publishId, "parentId", parentId,
                "userId", q.get("userId"), "nickname", user.get("nickname"), "face", user.get("face"), "content", q.get("content"),
                "images", images(q.get("images")), "floor", discussions(publishId).size() + 2, "createTime", System.currentTimeMillis()));
        return code(202, "评论成功");
    }

    private static BigDecimal tipOf(Map<String, Object> row) {
        return new BigDecimal(String.valueOf(row.getOrDefault("tip", BigDecimal.ZERO)));
    }

    private Map<String, Object> like(String kind, String userId, String objectId) {
        if (s.accounts.byId(userId) == null) {
            return code(NONE, "用户不存在");
        }
        return likes.add(kind + "|" + userId + "|" + objectId) ? code(202, "点赞成功") : code(LIKED, "您已经赞过了");
    }

    long likeCount(String kind, Object objectId) {
        return likes.stream().filter(l -> l.startsWith(kind + "|") && l.endsWith("|" + objectId)).count();
    }

    private boolean signedToday(String bangId, String userId) {
        String today = LocalDate.now().toString();
        return rows("signIns", "bangId", bangId).stream()
                .anyMatch(r -> r.get("userId").equals(userId) && text(r.get("createTime"), "yyyy-MM-dd").equals(today));
    }

    /** "0" not started, "1" running, "2" ended, from the fixture's start and end times. */
    static String status(Map<String, Object> activity) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            long now = System.currentTimeMillis();
            return now < format.parse(str(activity, "startTime")).getTime() ? "0"
                    : now > format.parse(str(activity, "endTime")).getTime() ? "2" : "1";
        } catch (ParseException e) {
            return "1";
        }
    }

    /** The user's check-ins at the platform activities, in check-in order. */
    static List<Map<String, Object>> checkIns(BackendServer s, Map<String, Object> user) {
        return s.table("activitySignIns").stream().filter(r -> str(r, "username").equals(user.get("username")))
                .collect(Collectors.toList());
    }

    private List<Object> activityRows(List<Map<String, Object>> activities) {
        List<Map<String, Object>> sorted = new ArrayList<>(activities);
        sorted.sort(Comparator.comparing((Map<String, Object> a) -> !"1".equals(a.get("isTop"))));
        return sorted.stream().map(a -> obj("activityId", a.get("activityId"), "shopId", a.get("shopId"), "title", a.get("title"),
                "content", a.get("content"), "image", a.get("image"),
                "hitNum", String.valueOf(likeCount("activity", a.get("activityId"))),
                "replyNum", String.valueOf(s.table("activityReplies").stream().filter(r -> "".equals(r.get("type"))
                        && a.get("activityId").equals(r.get("activityId"))).count()),
                "activityStatus", status(a), "isTop", a.get("isTop"))).collect(Collectors.toList());
    }

    private List<Map<String, Object>> joiners(String activityId) {
        return joins.stream().filter(j -> j.startsWith(activityId + "|"))
                .map(j -> s.accounts.byId(j.substring(j.indexOf('|') + 1))).collect(Collectors.toList());
    }

    /** A collection as MyCollectActivity reads it, from the collected object. */
    private Map<String, Object> collectRow(Map<String, Object> c) {
        Map<String, Object> row = obj("collectId", c.get("collectId"), "objectType", c.get("type"), "objectId", c.get("objectId"),
                "createTime", text(c.get("createTime"), "yyyy-MM-dd HH:mm"), "context", "", "imageUrl", "", "shopImageUrl", "",
                "price", "", "oriPrice", "", "shopname", "", "triberId", "", "goodsName", "");
        if (c.get("type").equals("1")) {
            Map<String, Object> p = row("topics", "publishId", str(c, "objectId"));
            row.putAll(obj("context", p.get("topic"), "imageUrl", p.get("face"), "triberId", p.get("tribeId")));
        } else if (c.get("type").equals("2")) {
            Map<String, Object> a = row("bangActivities", "activityId", str(c, "objectId"));
            row.putAll(obj("context", a.get("title"), "imageUrl", a.get("image"), "triberId", a.get("shopId")));
        } else {
            Map<String, Object> g = row("goods", "goodsId", str(c, "objectId"));
            Map<String, Object> t = tribe(str(g, "shopId"));
            row.putAll(obj("context", g.get("goodsTitle"), "goodsName", g.get("goodsName"), "imageUrl", g.get("imageName"),
                    "price", g.get("goodsPrice"), "oriPrice", g.get("originalPrice"), "triberId", g.get("shopId"),
                    "shopname", t == null ? "" : t.get("shopName"), "shopImageUrl", t == null ? "" : t.get("shopLogo")));
        }
        return row;
    }
}
