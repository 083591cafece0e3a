/*
 * Part of the backend stand-in: chat. It keeps the XMPP server (ejabberd, started by
 * ejabberd/ejabberd.sh) in step with the backend: each user's chat account (phone/password, made
 * in-band when the user registers), the fixture's rooms ("rooms": owners and members by phone),
 * created and watched by the stand-in's own chat account, which invites a member into the rooms
 * at each login and learns of leaves and kicks from the rooms' "groupDel" messages. Endpoints:
 * getGroupListV6, user/CheckIsRoomMember, getGroupInfoV6, updateMucroomInfoV6, user/AskForRoom,
 * user/GetAskMemberList, user/ManagerRoomMember, getNewGroupMemberList, xmpp/leaveroom,
 * getNewMyGroupList, legacy xmpp/groupmembers; red packets: getGroupRedPacketV6,
 * getNewMyFaSongRedPacket, getNewMyGetRedPacket and the pages hongbao/hb_baohongbao.html (pack
 * one, paid in 帮币), getRedPacketContent (open one) and hongbao/hb_xq.html (its details).
 */
package standin;

import static standin.BackendServer.code;
import static standin.BackendServer.errCode;
import static standin.BackendServer.obj;
import static standin.BackendServer.ok;
import static standin.BackendServer.page;
import static standin.Tribes.time;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class Chat {

    static final String DOMAIN = "im.example", ROOMS = "@conference.im.example";
    /** The stand-in's own chat account: it creates the rooms and stays in them. */
    private static final String BACKEND = "backend", BACKEND_PASSWORD = "standin-backend";
    /** Refusal code: no such room, request or packet, or not allowed. */
    private static final int NONE = 20000;

    private final BackendServer s;
    private final List<Map<String, Object>> rooms;
    private final List<Map<String, Object>> requests = new ArrayList<>();
    private final List<Map<String, Object>> redPackets = new ArrayList<>();
    private final Map<String, MultiUserChat> joined = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private XMPPConnection backend;

    Chat(BackendServer s) {
        this.s = s;
        rooms = s.table("rooms");
        s.accounts.onRegister = this::createChatAccount;
        s.accounts.onLogin = this::inviteToRooms;
        for (Map<String, Object> user : s.table("users")) {
            createChatAccount((String) user.get("username"), (String) user.get("password"));
        }
        openRooms();

        s.ibs("getGroupListV6", q -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> room : rooms) {
                if (((String) room.get("naturalName")).contains(q.get("keyword"))) {
                    rows.add(obj("name", room.get("name"), "naturalName", room.get("naturalName"), "description",
                            room.get("description"), "count", String.valueOf(people(room).size()), "groupLogo",
                            room.get("groupLogo"), "roomID", id(room)));
                }
            }
            return page(rows, q.get("mid"));
        });
        s.ibs("user/CheckIsRoomMember", q -> {
            Map<String, Object> room = room(q.get("name"));
            Map<String, Object> user = s.accounts.byId(q.get("userId"));
            return room == null ? code(NONE, "群不存在")
                    : ok(Collections.singletonList(obj("result", String.valueOf(isMember(room, user)))));
        });
        s.ibs("getGroupInfoV6", q -> {
            Map<String, Object> room = room(q.get("name"));
            if (room == null) {
                return code(NONE, "群不存在");
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            rows.add(obj("name", room.get("name"), "naturalName", room.get("naturalName"), "roomID", id(room),
                    "count", String.valueOf(people(room).size()), "description", room.get("description"),
                    "group_image_url", room.get("groupLogo"), "memberNumber", String.valueOf(people(room).size()),
                    "creationDate", String.valueOf(((Number) room.get("creationDate")).longValue()),
                    "applyNumer", String.valueOf(requestsOf(id(room)).size())));
            for (Map<String, Object> owner : users(room, "owners")) {
                rows.add(obj("name", owner.get("username"), "naturalName", owner.get("nickname"), "memberNumber",
                        owner.get("userId"), "group_image_url", owner.get("face")));
            }
            return ok(rows);
        });
        s.ibs("updateMucroomInfoV6", q -> {
            Map<String, Object> room = room(q.get("roomname"));
            if (room == null) {
                return code(NONE, "群不存在");
            }
            if (!q.get("description").isEmpty()) {
                room.put("description", q.get("description"));
            }
            if (!q.get("groupImageUrl").isEmpty()) {
                room.put("groupLogo", q.get("groupImageUrl"));
            }
            return code(201, "");
        });
        s.ibs("user/AskForRoom", q -> {
            Map<String, Object> room = roomById(q.get("roomId"));
            Map<String, Object> user = s.accounts.byId(q.get("userId"));
            if (room == null || user == null) {
                return code(NONE, "群不存在");
            }
            if (isMember(room, user)) {
                return code(NONE, "您已经是群成员");
            }
            requests.removeIf(r -> r.get("roomid").equals(id(room)) && r.get("userid").equals(user.get("userId")));
            requests.add(obj("userid", user.get("userId"), "roomid", id(room), "username", user.get("username"),
                    "nickname", user.get("nickname"), "face", user.get("face"), "reason", q.get("reason")));
            return code(202, "");
        });
        s.ibs("user/GetAskMemberList", q -> ok(requestsOf(q.get("roomId"))));
        s.ibs("user/ManagerRoomMember", q -> {
            Map<String, Object> room = roomById(q.get("roomId"));
            Map<String, Object> user = s.accounts.byId(q.get("roomUserId"));
            boolean asked = requests.removeIf(r -> r.get("roomid").equals(q.get("roomId"))
                    && r.get("userid").equals(q.get("roomUserId")));
            if (room == null || user == null || !asked) {
                return code(NONE, "没有这条申请");
            }
            if ("2".equals(q.get("status"))) { // 2 agrees, 4 ignores
                phones(room, "members").add((String) user.get("username"));
                invite(room, (String) user.get("username"));
            }
            return code(201, "");
        });
        s.ibs("getNewGroupMemberList", q -> {
            Map<String, Object> room = room(q.get("name"));
            if (room == null) {
                return code(NONE, "群不存在");
            }
            return ok(Collections.singletonList(obj("mucOwners", memberRows(room, "owners"), "mucMembers",
                    memberRows(room, "members"))));
        });
        s.ibs("xmpp/leaveroom", q -> {
            Map<String, Object> room = room(q.get("name"));
            Map<String, Object> user = s.accounts.byId(q.get("userId"));
            if (room == null || user == null) {
                return code(NONE, "群不存在");
            }
            phones(room, "members").remove(user.get("username")); // or already gone with its "groupDel"
            return code(201, "");
        });
        s.ibs("getNewMyGroupList", q -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> room : rooms) {
                if (isMember(room, s.accounts.byPhone(q.get("phone")))) {
                    rows.add(obj("name", room.get("name"), "groupName", room.get("naturalName"), "groupId", id(room),
                            "groupImageUrl", room.get("groupLogo"), "redPacketNumber", packetsOf(room).size()));
                }
            }
            return ok(rows);
        });
        s.social("xmpp/groupmembers", q -> {
            Map<String, Object> user = s.accounts.byToken(q.token());
            Map<String, Object> room = room(q.get("room"));
            if (user == null) {
                return errCode("000001", "登录已失效,请重新登录");
            }
            if (room == null) {
                return errCode("20000", "群不存在");
            }
            List<Map<String, Object>> members = new ArrayList<>();
            for (String role : new String[] {"owners", "members"}) {
                for (Map<String, Object> member : users(room, role)) {
                    members.add(obj("username", member.get("username"), "uid", member.get("userId"), "nickname",
                            member.get("nickname"), "markname", "", "face", member.get("face"), "admin",
                            "owners".equals(role) ? "Y" : "N"));
                }
            }
            return obj("members", members, "room_name", room.get("naturalName"));
        });

        s.ibs("getGroupRedPacketV6", q -> {
            Map<String, Object> room = room(q.get("name"));
            List<Map<String, Object>> packets = room == null ? Collections.emptyList() : packetsOf(room);
            if (packets.isEmpty()) {
                return code(NONE, "暂无红包");
            }
            long emptied = packets.stream().filter(p -> shares(p).isEmpty()).count();
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> p : packets) {
                Map<String, Object> sender = s.accounts.byId((String) p.get("userId"));
                rows.add(obj("red_packet_id", p.get("id"), "red_packet_desc", p.get("desc"), "user_id", p.get("userId"),
                        "nickname", sender.get("nickname"), "username", sender.get("username"), "naturalName",
                        room.get("naturalName"), "groupLogo", room.get("groupLogo"), "roomID", id(room),
                        "total_num", String.valueOf(p.get("num")), "total_prize", String.valueOf(p.get("total")),
                        "received_count", String.valueOf(shares(p).size()), "received_prize",
                        String.valueOf(taken(p)), "start_time", time(p.get("time")), "end_time", time(p.get("time")),
                        "config_time", time(p.get("time")), "creationDate", time(p.get("time")), "rownum",
                        String.valueOf(rows.size() + 1), "sumRPC", packets.size(), "sumAlreadyRPC", emptied));
            }
            return page(rows, q.get("mid"));
        });
        s.ibs("getNewMyFaSongRedPacket", q -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> p : redPackets) {
                if (p.get("userId").equals(q.get("user_id"))) {
                    rows.add(0, myPacketRow(p, p.get("userId"), taken(p), p.get("time")));
                }
            }
            return page(rows, q.get("nextCursor"));
        });
        s.ibs("getNewMyGetRedPacket", q -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> p : redPackets) {
                for (Map<String, Object> take : takes(p)) {
                    if (take.get("userId").equals(q.get("user_id"))) {
                        rows.add(0, myPacketRow(p, p.get("userId"), take.get("prize"), take.get("time")));
                    }
                }
            }
            return page(rows, q.get("nextCursor"));
        });
        s.social("ibsApp/page/hongbao/hb_baohongbao.html", this::packPage);
        s.ibs("getRedPacketContent", this::openPage);
        s.social("ibsApp/page/hongbao/hb_xq.html", q -> {
            Map<String, Object> p = packet(q.get("red_packet_id"));
            if (p == null) {
                return html("红包详情", "<p>没有这个红包</p>");
            }
            StringBuilder list = new StringBuilder();
            for (Map<String, Object> take : takes(p)) {
                list.append("<li>").append(s.accounts.byId((String) take.get("userId")).get("nickname")).append(" ")
                        .append(take.get("prize")).append("帮币</li>");
            }
            return html("红包详情", "<p>" + p.get("desc") + "</p><p>共" + p.get("num") + "个, " + p.get("total")
                    + "帮币, 已领" + takes(p).size() + "个</p><ul>" + list + "</ul>");
        });
    }

    // ---- the chat server ----

    private static XMPPConnection connect() throws XMPPException {
        AndroidConnectionConfiguration config = new AndroidConnectionConfiguration(
                InetAddress.getLoopbackAddress().getHostAddress(), 5222, DOMAIN);
        config.setSendPresence(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        return connection;
    }

    /**
     * The user's chat account, made in-band (an account that exists already is kept). The new
     * account logs in once, so that the stream ends as a logged-in one (ejabberd answers the
     * closing presence of an anonymous stream with an error).
     */
    private void createChatAccount(String phone, String password) {
        try {
            XMPPConnection connection = connect();
            try {
                new AccountManager(connection).createAccount(phone, password);
                connection.login(phone, password, "standin");
            } catch (XMPPException e) {
                if (e.getXMPPError() == null || !"conflict".equals(e.getXMPPError().getCondition())) {
                    throw e;
                }
            } finally {
                // smack 3.2.1's disconnect can wait for ever on its packet reader: the stand-in's
                // lock (held by this request) must not wait with it
                new Thread(connection::disconnect).start();
            }
        } catch (XMPPException e) {
            System.out.println("chat account for " + phone + " not made: " + e);
        }
    }

    /**
     * Logs the stand-in in and creates (or re-enters) each fixture room, persistent, named. Its
     * resource and room nickname are its own, so that several stand-ins can share the chat server.
     */
    private void openRooms() {
        createChatAccount(BACKEND, BACKEND_PASSWORD);
        String self = "standin-" + Integer.toHexString(random.nextInt());
        try {
            backend = connect();
            backend.login(BACKEND, BACKEND_PASSWORD, self);
            for (Map<String, Object> room : rooms) {
                MultiUserChat muc = new MultiUserChat(backend, room.get("name") + ROOMS);
                try {
                    muc.create(self);
                    Form form = muc.getConfigurationForm().createAnswerForm();
                    form.setAnswer("muc#roomconfig_persistentroom", true);
                    form.setAnswer("muc#roomconfig_roomname", (String) room.get("naturalName"));
                    muc.sendConfigurationForm(form);
                } catch (XMPPException exists) {
                    muc.join(self);
                }
                muc.addMessageListener(packet -> onRoomMessage(room, (Message) packet));
                joined.put((String) room.get("name"), muc);
            }
        } catch (XMPPException e) {
            System.out.println("chat server not reached, rooms not opened: " + e);
        }
    }

    /** A leave or a kick ("groupDel" naming the user who goes) ends that membership. */
    private void onRoomMessage(Map<String, Object> room, Message message) {
        try {
            Map<?, ?> subject = gson.fromJson(message.getSubject(), Map.class);
            if ("groupDel".equals(subject.get("type")) && subject.get("delUser") != null) {
                synchronized (s) {
                    phones(room, "members").remove(subject.get("delUser"));
                }
            }
        } catch (Exception notOurs) {
            // a message without a JSON subject
        }
    }

    /** At each login the rooms invite the user in again; the app joins a room it is invited to. */
    private void inviteToRooms(String phone) {
        for (Map<String, Object> room : rooms) {
            if (isMember(room, s.accounts.byPhone(phone))) {
                invite(room, phone);
            }
        }
    }

    /**
     * To the app's resource "djt": the app fetches offline messages (XEP-0013) before it sends its
     * presence, and ejabberd hands such a fetch only the messages stored for a full address.
     */
    private void invite(Map<String, Object> room, String phone) {
        MultiUserChat muc = joined.get(room.get("name"));
        if (muc != null) {
            muc.invite(phone + "@" + DOMAIN + "/djt", "");
        }
    }

    // ---- rooms and members ----

    private Map<String, Object> room(String name) {
        return rooms.stream().filter(r -> r.get("name").equals(name)).findFirst().orElse(null);
    }

    private Map<String, Object> roomById(String roomId) {
        return rooms.stream().filter(r -> id(r).equals(roomId)).findFirst().orElse(null);
    }

    private static String id(Map<String, Object> room) {
        return String.valueOf(((Number) room.get("roomID")).longValue());
    }

    @SuppressWarnings("unchecked")
    private static List<String> phones(Map<String, Object> room, String role) {
        return (List<String>) room.computeIfAbsent(role, key -> new ArrayList<String>());
    }

    private List<Map<String, Object>> users(Map<String, Object> room, String role) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (String phone : phones(room, role)) {
            if (s.accounts.byPhone(phone) != null) {
                users.add(s.accounts.byPhone(phone));
            }
        }
        return users;
    }

    private List<Map<String, Object>> people(Map<String, Object> room) {
        List<Map<String, Object>> people = users(room, "owners");
        people.addAll(users(room, "members"));
        return people;
    }

    private static boolean isMember(Map<String, Object> room, Map<String, Object> user) {
        return user != null && (phones(room, "owners").contains(user.get("username"))
                || phones(room, "members").contains(user.get("username")));
    }

    private List<Map<String, Object>> memberRows(Map<String, Object> room, String role) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> user : users(room, role)) {
            rows.add(obj("username", user.get("username"), "nickname", user.get("nickname"), "face", user.get("face"),
                    "user_id", user.get("userId"), "roomID", id(room), "signature", user.get("signature")));
        }
        return rows;
    }

    private List<Map<String, Object>> requestsOf(String roomId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> request : requests) {
            if (request.get("roomid").equals(roomId)) {
                rows.add(request);
            }
        }
        return rows;
    }

    // ---- red packets ----

    /** The pack page: the form, and when it is sent, the packet paid from the sender's 帮币. */
    private Object packPage(Request q) {
        Map<String, Object> room = room(q.get("name"));
        Map<String, Object> user = s.accounts.byId(q.get("userId"));
        if (room == null || !isMember(room, user)) {
            return html("发红包", "<p>还不是群成员，不能发红包</p>");
        }
        if (q.get("total").isEmpty()) {
            return html("发红包", "<form method=\"post\"><input type=\"hidden\" name=\"name\" value=\"" + room.get("name")
                    + "\"><input type=\"hidden\" name=\"userId\" value=\"" + user.get("userId") + "\">"
                    + "<p>总金额(帮币) <input name=\"total\" type=\"number\"></p><p>红包个数 <input name=\"num\" type=\"number\"></p>"
                    + "<p>祝福语 <input name=\"desc\" value=\"恭喜发财\"></p><button>塞进红包</button></form>");
        }
        int total = Integer.parseInt(q.get("total"));
        int num = Integer.parseInt(q.get("num"));
        if (num < 1 || total < num) {
            return html("发红包", "<p>每个红包至少1帮币</p>");
        }
        if (!s.accounts.addCoins((String) user.get("userId"), BigDecimal.valueOf(-total), "发红包")) {
            return html("发红包", "<p>余额不足，请先充值</p>");
        }
        List<Integer> shares = new ArrayList<>();
        int left = total;
        for (int i = num; i > 1; i--) { // each share at least 1, at most twice the average of what is left
            int share = 1 + random.nextInt(Math.max(1, 2 * left / i - 1));
            shares.add(share);
            left -= share;
        }
        shares.add(left);
        Map<String, Object> p = obj("id", String.valueOf(redPackets.size() + 1), "room", room.get("name"), "userId",
                user.get("userId"), "desc", q.get("desc"), "total", total, "num", num, "shares", shares, "takes",
                new ArrayList<Map<String, Object>>(), "time", System.currentTimeMillis());
        redPackets.add(p);
        String link = "http://203.0.113.10/ibsApp/ibs/getRedPacketContent?redPacketId=" + p.get("id");
        return html("发红包", "<p>红包已塞好</p><script>myJsAndroid.JsBaohongbaoSuccess(" + gson.toJson(link) + ","
                + gson.toJson(q.get("desc")) + ");</script>");
    }

    /** Opening a packet: a member takes one share, once, and it is added to the member's 帮币. */
    private Object openPage(Request q) {
        Map<String, Object> p = packet(q.get("redPacketId"));
        Map<String, Object> user = s.accounts.byId(q.get("userId"));
        if (p == null || user == null) {
            return html("群红包", "<p>没有这个红包</p>");
        }
        if (!isMember(room((String) p.get("room")), user)) {
            return html("群红包", "<p>还不是群成员，不能抢红包</p>");
        }
        for (Map<String, Object> take : takes(p)) {
            if (take.get("userId").equals(user.get("userId"))) {
                return html("群红包", "<p>您已抢过这个红包: " + take.get("prize") + "帮币</p>");
            }
        }
        if (shares(p).isEmpty()) {
            return html("群红包", "<p>手慢了，红包已抢完</p>");
        }
        int prize = shares(p).remove(0);
        takes(p).add(obj("userId", user.get("userId"), "prize", prize, "time", System.currentTimeMillis()));
        s.accounts.addCoins((String) user.get("userId"), BigDecimal.valueOf(prize), "抢红包");
        return html("群红包", "<p>" + p.get("desc") + "</p><p>恭喜您抢到" + prize + "帮币</p>");
    }

    private Map<String, Object> packet(String id) {
        return redPackets.stream().filter(p -> p.get("id").equals(id)).findFirst().orElse(null);
    }

    private List<Map<String, Object>> packetsOf(Map<String, Object> room) {
        List<Map<String, Object>> packets = new ArrayList<>();
        for (Map<String, Object> p : redPackets) {
            if (p.get("room").equals(room.get("name"))) {
                packets.add(0, p);
            }
        }
        return packets;
    }

    @SuppressWarnings("unchecked")
    private static List<Integer> shares(Map<String, Object> p) {
        return (List<Integer>) p.get("shares");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> takes(Map<String, Object> p) {
        return (List<Map<String, Object>>) p.get("takes");
    }

    private static int taken(Map<String, Object> p) {
        return takes(p).stream().mapToInt(t -> (Integer) t.get("prize")).sum();
    }

    private Map<String, Object> myPacketRow(Map<String, Object> p, Object senderId, Object prize, Object time) {
        return obj("redPacketId", p.get("id"), "userId", senderId, "nickName",
                s.accounts.byId((String) senderId).get("nickname"), "prize", String.valueOf(prize), "totalPrize",
                String.valueOf(p.get("total")), "entryTime", time(time));
    }

    private static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }
}
