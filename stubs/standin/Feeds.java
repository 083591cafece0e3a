/*
 * Part of the backend stand-in: the neighbourhood and friends feeds and the talk board.
 * Life-circle posts (life_type 0 family, 1 neighbourhood, 2 city) and
 * talks with their photos, likes and comments, kept in memory:
 *   addLifeCircleInfo, insertTalk, praiseTalk, replyComment   the old {"o":…} replies
 *   getFamilyCircleInfoNew, getNeighbourCircleInfoNew,        one circle {name, count, lcdList}, paged in lcdList
 *   getCityCircleInfoNew, getFriendsCircleNew
 *   priseLifeCircle, praiseNewTalk                           202, 20014 when liked before
 *   getNewTalkList, getNewReplyCommentList, replyNewComment
 *   countLifeCircleNew                                       the posts each circle of the user holds
 * A user's neighbours share its "communityId", its city its "cityId"; its family are the users
 * that family gives (BackendServer joins in Family.friendIds, the user's friends).
 */
package standin;

import static standin.BackendServer.code;
import static standin.BackendServer.o;
import static standin.BackendServer.obj;
import static standin.BackendServer.ok;
import static standin.BackendServer.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class Feeds {

    /** Refusal codes: 20000 no such post, 20014 liked before. */
    static final int NO_POST = 20000, LIKED = 20014;

    /** The ids of a user's family, whose family posts its friends feed shows. */
    public Function<String, Collection<String>> family = userId -> Collections.emptySet();

    private final BackendServer s;
    /** Newest first; each has id, userId, text, images, time, likes and (life posts) lifeType. */
    private final List<Map<String, Object>> lifePosts = new ArrayList<>(), talks = new ArrayList<>();
    /** Comments by "4:<talkId>" or "5:<lifeCircleId>". */
    private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();

    Feeds(BackendServer s) {
        this.s = s;
        s.ibs("addLifeCircleInfo", q -> {
            boolean valid = s.accounts.byId(q.get("userId")) != null && q.get("life_type").matches("[012]")
                    && !(q.get("content").trim().isEmpty() && images(q).isEmpty());
            if (valid) {
                add(lifePosts, q, q.get("content")).put("lifeType", Integer.parseInt(q.get("life_type")));
            }
            return o(obj("result", valid));
        });
        s.ibs("insertTalk", q -> {
            if (q.get("userId").isEmpty() || q.get("messageInfo").trim().isEmpty() && images(q).isEmpty()) {
                return o(obj("result", "error_null"));
            }
            if (s.accounts.byId(q.get("userId")) == null) {
                return o(obj("result", "false"));
            }
            add(talks, q, q.get("messageInfo"));
            return o(obj("result", "true"));
        });

        s.ibs("getFamilyCircleInfoNew", q -> circle(q, 0));
        s.ibs("getNeighbourCircleInfoNew", q -> circle(q, 1));
        s.ibs("getCityCircleInfoNew", q -> circle(q, 2));
        s.ibs("getFriendsCircleNew", q -> circle(q, 0));
        s.ibs("countLifeCircleNew", q -> ok(Collections.singletonList(obj(
                "community_count", circlePosts(q.get("userId"), 1).size(),
                "family_count", circlePosts(q.get("userId"), 0).size(),
                "city_count", circlePosts(q.get("userId"), 2).size()))));
        s.ibs("priseLifeCircle", q -> like(lifePosts, q.get("life_circle_id"), q.get("user_id")));

        s.ibs("getNewTalkList", q -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> talk : talks) {
                Map<String, Object> user = user(talk);
                rows.add(obj("talkId", talk.get("id"), "messageInfo", talk.get("text"), "userLogo", user.get("face"),
                        "nickname", user.get("nickname"), "userName", user.get("username"), "hitNu", likes(talk),
                        "replyCommentNumber", comments("4", talk).size(), "createTime", obj("time", talk.get("time")),
                        "image", imageList(talk, "imageName")));
            }
            return page(rows, q.get("nextCursor"));
        });
        s.ibs("praiseNewTalk", q -> like(talks, q.get("talkId"), q.get("userId")));
        s.ibs("praiseTalk", q -> {
            if (find(talks, q.get("talkId")) == null || s.accounts.byId(q.get("userId")) == null) {
                return o(obj("result", "error_null"));
            }
            return o(obj("result", like(talks, q.get("talkId"), q.get("userId")).get("code").equals(202) ? "ok" : "already"));
        });

        s.ibs("getNewReplyCommentList", q -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> comment : comments.getOrDefault(q.get("flag") + ":" + q.get("comment_id"),
                    Collections.emptyList())) {
                Map<String, Object> user = user(comment);
                rows.add(obj("userId", comment.get("userId"), "userName", user.get("username"), "nickName",
                        user.get("nickname"), "face", user.get("face"), "content", comment.get("text"),
                        "commentTime", obj("time", comment.get("time"))));
            }
            return page(rows, q.get("nextCursor"));
        });
        s.ibs("replyNewComment", q -> comment(q) ? code(202, "") : code(NO_POST, "该信息不存在"));
        // TalkReplyView's comment: "noLogin" for an unknown user, "error" when the post is gone
        s.ibs("replyComment", q -> o(obj("result", s.accounts.byId(q.get("userId")) == null ? "noLogin"
                : comment(q) ? "ok" : "error")));
    }

    // ---- posts ----

    private Map<String, Object> add(List<Map<String, Object>> posts, Request q, String text) {
        Map<String, Object> post = obj("id", String.valueOf(posts.size() + 1), "userId", q.get("userId"), "text", text,
                "images", images(q), "time", System.currentTimeMillis(), "likes", new HashSet<String>());
        posts.add(0, post);
        return post;
    }

    /** The OSS keys of the comma-terminated imageUrl. */
    private static List<String> images(Request q) {
        List<String> keys = new ArrayList<>();
        for (String key : q.get("imageUrl").split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        return keys;
    }

    private static Map<String, Object> find(List<Map<String, Object>> posts, String id) {
        for (Map<String, Object> post : posts) {
            if (post.get("id").equals(id)) {
                return post;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> like(List<Map<String, Object>> posts, String id, String userId) {
        Map<String, Object> post = find(posts, id);
        if (post == null) {
            return code(NO_POST, "该信息不存在");
        }
        return ((Set<String>) post.get("likes")).add(userId) ? code(202, "") : code(LIKED, "您已经点过赞了");
    }

    @SuppressWarnings("unchecked")
    private static int likes(Map<String, Object> post) {
        return ((Set<String>) post.get("likes")).size();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> imageList(Map<String, Object> post, String field) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String key : (List<String>) post.get("images")) {
            list.add(obj(field, key));
        }
        return list;
    }

    // ---- circles ----

    /** The life_type posts that the user's circle holds: its own and those of its family, neighbours or city. */
    private List<Map<String, Object>> circlePosts(String userId, int lifeType) {
        Collection<String> members = members(userId, lifeType);
        List<Map<String, Object>> posts = new ArrayList<>();
        for (Map<String, Object> post : lifePosts) {
            if (post.get("lifeType").equals(lifeType) && (post.get("userId").equals(userId) || members.contains(post.get("userId")))) {
                posts.add(post);
            }
        }
        return posts;
    }

    /** The other users of the user's circle. */
    private Collection<String> members(String userId, int lifeType) {
        Map<String, Object> me = s.accounts.byId(userId);
        if (lifeType == 0 || me == null) {
            return me == null ? Collections.emptySet() : family.apply(userId);
        }
        String key = lifeType == 1 ? "communityId" : "cityId", place = placeOf(me, key);
        Set<String> members = new HashSet<>();
        for (Map<String, Object> user : s.accounts.all()) {
            if (!place.isEmpty() && place.equals(placeOf(user, key)) && user != me) {
                members.add((String) user.get("userId"));
            }
        }
        return members;
    }

    private static String placeOf(Map<String, Object> user, String key) {
        return user.get(key) == null ? "" : String.valueOf(user.get(key));
    }

    /** One circle: its name (the community, the city, or the user for the family), member count and a page of posts. */
    private Map<String, Object> circle(Request q, int lifeType) {
        String userId = q.get("user_id"), name = "", place = lifeType == 2 ? "city" : "community";
        Map<String, Object> me = s.accounts.byId(userId);
        for (Map<String, Object> row : s.table(lifeType == 2 ? "cities" : "communities")) {
            if (me != null && String.valueOf(row.get(place + "Id")).equals(placeOf(me, place + "Id"))) {
                name = (String) row.get(place + "Name");
            }
        }
        if (lifeType == 0 && me != null) {
            name = (String) me.get("nickname");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> post : circlePosts(userId, lifeType)) {
            Map<String, Object> user = user(post);
            rows.add(obj("lifeCircleId", post.get("id"), "userId", post.get("userId"), "nickname", user.get("nickname"),
                    "phone", user.get("username"), "face", user.get("face"), "content", post.get("text"),
                    "createTime", obj("time", post.get("time")), "likeNum", likes(post),
                    "replyCommentNumber", comments("5", post).size(), "type", post.get("lifeType"),
                    "list", imageList(post, "imagename")));
        }
        Map<String, Object> reply = page(rows, q.get("nextCursor"));
        reply.put("data", Collections.singletonList(obj("name", name, "count", members(userId, lifeType).size(),
                "lcdList", reply.get("data"))));
        return reply;
    }

    // ---- comments ----

    /** Adds the comment to the talk (flag "talk" or "4") or life-circle post (any other flag); false if none such. */
    private boolean comment(Request q) {
        String flag = q.get("flag").equals("talk") || q.get("flag").equals("4") ? "4" : "5";
        Map<String, Object> post = find(flag.equals("4") ? talks : lifePosts, q.get("comment_id"));
        if (post == null || q.get("content").trim().isEmpty()) {
            return false;
        }
        comments(flag, post).add(0, obj("userId", q.get("userId"), "text", q.get("content"),
                "time", System.currentTimeMillis()));
        return true;
    }

    private List<Map<String, Object>> comments(String flag, Map<String, Object> post) {
        return comments.computeIfAbsent(flag + ":" + post.get("id"), key -> new ArrayList<>());
    }

    /** The poster's or commenter's name, phone and avatar key ("" for none). */
    private Map<String, Object> user(Map<String, Object> row) {
        Map<String, Object> user = s.accounts.byId((String) row.get("userId"));
        return obj("nickname", user.get("nickname"), "username", user.get("username"),
                "face", user.get("face") == null ? "" : user.get("face"));
    }
}
