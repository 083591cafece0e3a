/*
 * Part of the backend stand-in: family albums, household bills and the screens that no
 * other part serves. Legacy paths, which know their user by
 * the login token (an unknown token answers errCode "000001"):
 *   xgj/*   bills with totals per day, week (Monday to Sunday), month and year, the month's budget
 *   album/* albums, members and invited phones, photos with their HD originals, comments, likes,
 *           the messages these leave for a photo's owner, forwarding, the personal album
 *   gift/giftlist   the fixture's "gifts"
 * and main-API methods getNewGgzUserinfo / getNewGgzDetail (the asking user's browsing sessions:
 * fixture "ggz", whose rows name their user by phone) and getMyGetRedPacket, an {"o":[…]} reply
 * (the platform activities the user checked in at, from Tribes.checkIns).
 */
package standin;

import static standin.BackendServer.code;
import static standin.BackendServer.errCode;
import static standin.BackendServer.o;
import static standin.BackendServer.obj;
import static standin.BackendServer.ok;
import static standin.BackendServer.page;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Keeps every bill, budget, album, record, photo, comment and message in in-memory lists, and
 * takes all their ids (and the pin order in top) from the one counter lastId, so ids rise across
 * kinds and id_min paging can compare them. Each legacy route passes through social, which
 * resolves the token to a user first; album routes then go through withAlbum, withRecord or
 * byCreator, where member turns a matching invited phone into a member. Likes and comments leave
 * messages for the record's owner and the replied-to user, never for the actor. Deleting a record
 * drops its comments and messages, and deleting an album drops its records and their messages.
 */
public class AlbumsAndBills {

    private static final String[] SORTS = {"", "收入", "餐饮", "人情", "交通", "娱乐", "购物", "其他"};
    private static final String IMAGES = "http://image.app.example/";

    private final BackendServer s;
    private int lastId;

    /** A legacy endpoint of a logged-in user. */
    private interface UserEndpoint {
        Object answer(Map<String, Object> user, String uid, Request q) throws Exception;
    }

    private static final class Bill {
        int id;
        String uid;
        double money;
        int sort;
        LocalDateTime time;
    }

    private static final class Album {
        int gid;
        String name, cover, creator;
        long dateline;
        final List<String> members = new ArrayList<>();
        final Set<String> invited = new LinkedHashSet<>();
        final Map<String, Integer> top = new HashMap<>(), seen = new HashMap<>();
    }

    private static final class Record {
        int id;
        Album album;
        String uid, content;
        long dateline;
        final List<Pic> pics = new ArrayList<>();
        final Set<String> likes = new LinkedHashSet<>();
    }

    private static final class Pic {
        int id, width, height;
        Record record;
        String key, hdKey;
        boolean dev;
    }

    private static final class Comment {
        int id;
        Record record;
        String uid, replyTo, content;
        long dateline;
    }

    private static final class Message {
        int id, type;
        String to, from;
        Record record;
        Comment comment;
        long dateline;
        boolean read;
    }

    private final List<Bill> bills = new ArrayList<>();
    private final Map<String, Double> budgets = new HashMap<>();
    private final List<Album> albums = new ArrayList<>();
    private final List<Record> records = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();

    AlbumsAndBills(BackendServer server) {
        s = server;
        bills();
        albums();
        photos();
        s.social("gift/giftlist", q -> {
            List<Map<String, Object>> gifts = s.table("gifts").stream()
                    .filter(g -> q.get("sort_id").isEmpty() || q.get("sort_id").equals(String.valueOf(g.get("sort_id"))))
                    .collect(Collectors.toList());
            return obj("total", gifts.size(), "giftList", slice(gifts, number(q.get("id_min"))));
        });
        s.ibs("getNewGgzUserinfo", q -> {
            Map<String, Object> user = s.accounts.byId(q.get("user_id"));
            if (user == null) {
                return code(20000, "用户不存在");
            }
            List<Map<String, Object>> sessions = browsing(user);
            long minutes = sessions.stream().mapToLong(r -> ((Number) r.get("on_line_time")).longValue()).sum();
            double money = sessions.stream().mapToDouble(r -> ((Number) r.get("money")).doubleValue()).sum();
            return ok(Collections.singletonList(obj("market_name", sessions.isEmpty() ? "" : sessions.get(0).get("market_name"),
                    "money", amount(money), "total_time", minutes + "分钟", "face", user.get("face"))));
        });
        s.ibs("getNewGgzDetail", q -> {
            Map<String, Object> user = s.accounts.byId(q.get("user_id"));
            if (user == null) {
                return code(20000, "用户不存在");
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> r : browsing(user)) {
                rows.add(obj("money", amount(((Number) r.get("money")).doubleValue()), "on_line_time", r.get("on_line_time") + "分钟",
                        "create_time", time(daysAgo(r.get("daysAgo")))));
            }
            return page(rows, q.get("nextCursor"));
        });
        // "my activities": the platform activities the user checked in at, paged by page number (mid from 1)
        s.ibs("getMyGetRedPacket", q -> {
            Map<String, Object> user = s.accounts.byId(q.get("user_id"));
            if (user == null) {
                return errCode("000001", "登录已失效,请重新登录");
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> checkIn : Tribes.checkIns(s, user)) {
                Map<String, Object> a = s.table("platformActivities").stream()
                        .filter(p -> p.get("actId").equals(checkIn.get("activityId"))).findFirst().get();
                rows.add(obj("actId", a.get("actId"), "imageName", a.get("imageName"), "address", a.get("address"),
                        "money", a.get("money"), "title", a.get("title"), "beginTime", Tribes.time(Home.millis(a, "startTime")),
                        "endTime", Tribes.time(Home.millis(a, "endTime"))));
            }
            return o(slice(rows, (Math.max(number(q.get("mid")), 1) - 1) * BackendServer.PAGE_SIZE));
        });
    }

    /** The user's browsing sessions (fixture "ggz" rows name their user by phone). */
    private List<Map<String, Object>> browsing(Map<String, Object> user) {
        return s.table("ggz").stream().filter(r -> r.get("phone").equals(user.get("username"))).collect(Collectors.toList());
    }

    private void social(String path, UserEndpoint endpoint) {
        s.social(path, q -> {
            Map<String, Object> user = s.accounts.byToken(q.token());
            return user == null ? errCode("000001", "登录已失效,请重新登录") : endpoint.answer(user, (String) user.get("userId"), q);
        });
    }

    // ---- household bills ----

    private void bills() {
        social("xgj/budget", (user, uid, q) -> {
            double money = money(q.get("money"));
            if (money <= 0) {
                return errCode("040001", "请输入正确的金额");
            }
            budgets.put(uid, money);
            return errCode("200", "");
        });
        social("xgj/detail", (user, uid, q) -> {
            int sort = number(q.get("sort_id"));
            LocalDateTime time = dateline(q.get("dateline"));
            if (money(q.get("money")) <= 0 || sort < 1 || sort >= SORTS.length || time == null) {
                return errCode("040001", "请输入正确的金额");
            }
            Bill bill = new Bill();
            bill.id = ++lastId;
            bill.uid = uid;
            bill.money = money(q.get("money"));
            bill.sort = sort;
            bill.time = time;
            bills.add(bill);
            return errCode("200", "");
        });
        social("xgj/update", (user, uid, q) -> {
            Bill bill = bills.stream().filter(b -> b.id == number(q.get("id")) && b.uid.equals(uid)).findFirst().orElse(null);
            if (bill == null) {
                return errCode("040002", "账目不存在");
            }
            if (money(q.get("money")) <= 0) {
                return errCode("040001", "请输入正确的金额");
            }
            bill.money = money(q.get("money"));
            return errCode("200", "");
        });
        social("xgj/indexinfo", (user, uid, q) -> {
            LocalDate today = LocalDate.now();
            LocalDate monday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            double budget = budgets.getOrDefault(uid, 0.0);
            double monthPay = total(uid, false, d -> d.withDayOfMonth(1).equals(today.withDayOfMonth(1)));
            return obj("budget", amount(budget), "budget_over", amount(budget > 0 ? budget - monthPay : 0),
                    "today", sum(uid, today.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日")), d -> d.equals(today)),
                    "week", sum(uid, monday.format(DateTimeFormatter.ofPattern("MM.dd")) + "-"
                            + monday.plusDays(6).format(DateTimeFormatter.ofPattern("MM.dd")), d -> !d.isBefore(monday) && d.isBefore(monday.plusDays(7))),
                    "month", sum(uid, today.getMonthValue() + "月", d -> d.withDayOfMonth(1).equals(today.withDayOfMonth(1))),
                    "year", sum(uid, today.getYear() + "年", d -> d.getYear() == today.getYear()));
        });
        social("xgj/dayDetail", (user, uid, q) -> {
            LocalDate today = LocalDate.now();
            Map<String, Object> day = day(uid, today);
            day.put("countTime", "今天 " + day.get("dateline"));
            return day;
        });
        social("xgj/weekDetail", (user, uid, q) -> {
            LocalDate monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY));
            return days(uid, monday, monday.plusDays(7));
        });
        social("xgj/monthDetail", (user, uid, q) -> {
            LocalDateTime at = q.get("dateline").isEmpty() ? LocalDateTime.now() : monthOf(q.get("dateline"));
            if (at == null) {
                return errCode("040003", "日期不正确");
            }
            LocalDate first = at.toLocalDate().withDayOfMonth(1);
            return days(uid, first, first.plusMonths(1));
        });
        social("xgj/yearDetail", (user, uid, q) -> {
            LocalDateTime at = q.get("dateline").isEmpty() ? LocalDateTime.now() : monthOf(q.get("dateline"));
            if (at == null) {
                return errCode("040003", "日期不正确");
            }
            List<Map<String, Object>> months = new ArrayList<>();
            for (int m = 1; m <= 12; m++) {
                LocalDate first = LocalDate.of(at.getYear(), m, 1);
                months.add(obj("pay", amount(total(uid, false, d -> d.withDayOfMonth(1).equals(first))),
                        "get", amount(total(uid, true, d -> d.withDayOfMonth(1).equals(first))),
                        "dateline", m + "月", "countTime", at.getYear() + "年" + m + "月", "detail", new ArrayList<>()));
            }
            int year = at.getYear();
            return obj("countPay", amount(total(uid, false, d -> d.getYear() == year)),
                    "countGet", amount(total(uid, true, d -> d.getYear() == year)), "monthList", months);
        });
    }

    private double total(String uid, boolean income, Predicate<LocalDate> when) {
        return bills.stream().filter(b -> b.uid.equals(uid) && (b.sort == 1) == income && when.test(b.time.toLocalDate()))
                .mapToDouble(b -> b.money).sum();
    }

    private Map<String, Object> sum(String uid, String dateline, Predicate<LocalDate> when) {
        return obj("get", amount(total(uid, true, when)), "pay", amount(total(uid, false, when)), "dateline", dateline);
    }

    /** One day: its totals and its bills, the latest first. */
    private Map<String, Object> day(String uid, LocalDate date) {
        List<Map<String, Object>> detail = new ArrayList<>();
        bills.stream().filter(b -> b.uid.equals(uid) && b.time.toLocalDate().equals(date))
                .sorted(Comparator.comparing((Bill b) -> b.time).reversed())
                .forEach(b -> detail.add(obj("id", b.id, "sort_id", b.sort, "name", SORTS[b.sort],
                        "time", b.time.format(DateTimeFormatter.ofPattern("HH:mm")), "money", amount(b.money))));
        return obj("pay", amount(total(uid, false, date::equals)), "get", amount(total(uid, true, date::equals)),
                "dateline", date.format(DateTimeFormatter.ofPattern("MM月dd日 EEEE", Locale.CHINA)), "countTime", "", "detail", detail);
    }

    /** The days from..until (excluded) that have bills, the latest first, with their totals. */
    private Map<String, Object> days(String uid, LocalDate from, LocalDate until) {
        Predicate<LocalDate> within = d -> !d.isBefore(from) && d.isBefore(until);
        List<Map<String, Object>> dayList = bills.stream().filter(b -> b.uid.equals(uid) && within.test(b.time.toLocalDate()))
                .map(b -> b.time.toLocalDate()).distinct().sorted(Comparator.reverseOrder())
                .map(d -> day(uid, d)).collect(Collectors.toList());
        return obj("countPay", amount(total(uid, false, within)), "countGet", amount(total(uid, true, within)), "dayList", dayList);
    }

    /** "2015-3-7 09:05" as the client writes it; null when it is no date. */
    private static LocalDateTime dateline(String text) {
        try {
            String[] f = text.trim().split("[- :]+");
            return LocalDateTime.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    Integer.parseInt(f[3]), Integer.parseInt(f[4]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The month that a dateline names; the client sends day 0 for a month. */
    private static LocalDateTime monthOf(String text) {
        try {
            String[] f = text.trim().split("[- :]+");
            return LocalDateTime.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), 1, 0, 0);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- albums and their members ----

    private void albums() {
        social("album/albumcreate", (user, uid, q) -> {
            if (q.get("name").trim().isEmpty()) {
                return errCode("031001", "请输入相册名称");
            }
            Album album = new Album();
            album.gid = ++lastId;
            album.name = q.get("name").trim();
            album.creator = uid;
            album.dateline = now();
            album.members.add(uid);
            album.cover = store(q.files.get("cover"), "album/cover" + album.gid + "_" + lastId + ".jpg");
            invite(album, q, "mobiles");
            albums.add(album);
            return albumJson(album, uid);
        });
        social("album/albumlist", (user, uid, q) -> {
            int type = number(q.get("type"));
            List<Album> mine = albums.stream().filter(a -> member(a, user)
                    && (type == 0 ? a.creator.equals(uid) : type == 1 ? !a.creator.equals(uid) : a.gid != number(q.get("gid"))))
                    .sorted(Comparator.comparing((Album a) -> a.top.getOrDefault(uid, 0)).thenComparing(a -> a.gid).reversed())
                    .collect(Collectors.toList());
            int from = 0;
            for (int i = 0; i < mine.size(); i++) {
                from = mine.get(i).gid == number(q.get("id_min")) ? i + 1 : from;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Album a : slice(mine, from)) {
                rows.add(albumJson(a, uid));
            }
            return obj("total", mine.size(), "album", rows);
        });
        social("album/albuminfo", (user, uid, q) -> withAlbum(user, q, a -> {
            List<Map<String, Object>> users = new ArrayList<>();
            for (String member : a.members) {
                users.add(userJson(member));
            }
            Map<String, Object> info = albumJson(a, uid);
            info.put("user", users);
            return info;
        }));
        social("album/topalbum", (user, uid, q) -> withAlbum(user, q, a -> {
            a.top.put(uid, ++lastId);
            return errCode("200", "");
        }));
        // the creator deletes the album; any other member leaves it
        social("album/delalbum", (user, uid, q) -> withAlbum(user, q, a -> {
            if (a.creator.equals(uid)) {
                albums.remove(a);
                records.removeIf(r -> r.album == a);
                messages.removeIf(m -> m.record.album == a);
            } else {
                a.members.remove(uid);
            }
            return errCode("200", "");
        }));
        social("album/editname", (user, uid, q) -> byCreator(user, q, a -> {
            if (q.get("name").trim().isEmpty()) {
                return errCode("031001", "相册名称不能为空");
            }
            a.name = q.get("name").trim();
            return errCode("200", "");
        }));
        social("album/editcover", (user, uid, q) -> byCreator(user, q, a -> {
            if (q.files.get("cover") == null) {
                return errCode("031004", "请选择封面");
            }
            a.cover = store(q.files.get("cover"), "album/cover" + a.gid + "_" + ++lastId + ".jpg");
            return errCode("200", "");
        }));
        social("album/addmember", (user, uid, q) -> byCreator(user, q, a -> {
            invite(a, q, "mobiles");
            return errCode("200", "");
        }));
        social("album/delmember", (user, uid, q) -> byCreator(user, q, a -> {
            if (q.get("uid").equals(a.creator) || !a.members.remove(q.get("uid"))) {
                return errCode("031005", "不能删除该成员");
            }
            return errCode("200", "");
        }));
    }

    /** Registered phones become members at once; other phones when they first look at the album. */
    private void invite(Album album, Request q, String field) {
        for (int i = 0; q.params.containsKey(field + "[" + i + "]"); i++) {
            Map<String, Object> invited = s.accounts.byPhone(q.get(field + "[" + i + "]"));
            if (invited == null) {
                album.invited.add(q.get(field + "[" + i + "]"));
            } else if (!album.members.contains(invited.get("userId"))) {
                album.members.add((String) invited.get("userId"));
            }
        }
    }

    private boolean member(Album album, Map<String, Object> user) {
        String uid = (String) user.get("userId");
        if (album.invited.remove(user.get("username"))) {
            album.members.add(uid);
        }
        return album.members.contains(uid);
    }

    private interface AlbumEndpoint {
        Object answer(Album album) throws Exception;
    }

    private Object withAlbum(Map<String, Object> user, Request q, AlbumEndpoint endpoint) throws Exception {
        Album album = albums.stream().filter(a -> a.gid == number(q.get("gid"))).findFirst().orElse(null);
        return album == null || !member(album, user) ? errCode("031301", "相册不存在或您已不是相册成员") : endpoint.answer(album);
    }

    private Object byCreator(Map<String, Object> user, Request q, AlbumEndpoint endpoint) throws Exception {
        return withAlbum(user, q, a -> a.creator.equals(user.get("userId")) ? endpoint.answer(a)
                : errCode("031302", "只有相册的创建者才能这样做"));
    }

    private Map<String, Object> albumJson(Album a, String uid) {
        int seen = a.seen.getOrDefault(uid, 0);
        return obj("gid", a.gid, "name", a.name, "cover", url(a.cover), "dateline", a.dateline, "countMems", a.members.size(),
                "countDyns", records.stream().filter(r -> r.album == a && r.id > seen && !r.uid.equals(uid)).count(),
                "countMes", messages.stream().filter(m -> m.to.equals(uid) && !m.read && m.record.album == a).count(),
                "creator", obj("uid", Integer.parseInt(a.creator)));
    }

    // ---- photos, likes, comments and the messages they leave ----

    private void photos() {
        social("album/uploadpic", (user, uid, q) -> {
            List<Album> into = new ArrayList<>();
            for (int i = 0; q.params.containsKey("gid[" + i + "]"); i++) {
                int gid = number(q.get("gid[" + i + "]"));
                Album album = albums.stream().filter(a -> a.gid == gid && member(a, user)).findFirst().orElse(null);
                if (album == null) {
                    return errCode("031301", "相册不存在或您已不是相册成员");
                }
                into.add(album);
            }
            if (into.isEmpty() || q.files.get("pics[0]") == null) {
                return errCode("031006", "请选择相册和照片");
            }
            Record first = null;
            for (Album album : into) {
                Record record = record(album, uid, q.get("content"));
                for (int i = 0; q.files.containsKey("pics[" + i + "]"); i++) {
                    Pic pic = pic(record, store(q.files.get("pics[" + i + "]"), "album/" + record.id + "_" + i + ".jpg"));
                    BufferedImage image = ImageIO.read(new ByteArrayInputStream(q.files.get("pics[" + i + "]")));
                    pic.width = image == null ? 0 : image.getWidth();
                    pic.height = image == null ? 0 : image.getHeight();
                }
                first = first == null ? record : first;
            }
            return recordJson(first, uid);
        });
        // the HD original of a photo that the user uploaded (UploadService)
        social("album/uploadhdpic", (user, uid, q) -> {
            Pic pic = pic(number(q.get("pic_ids[0]")));
            if (pic == null || !pic.record.uid.equals(uid) || q.files.get("HD_pic[0]") == null) {
                return errCode("031303", "照片不存在");
            }
            pic.hdKey = store(q.files.get("HD_pic[0]"), "album/hd" + pic.id + ".jpg");
            return errCode("200", "");
        });
        social("album/forwardrecord", (user, uid, q) -> withRecord(user, q, source -> {
            for (int i = 0; q.params.containsKey("gids[" + i + "]"); i++) {
                int gid = number(q.get("gids[" + i + "]"));
                Album album = albums.stream().filter(a -> a.gid == gid && member(a, user)).findFirst().orElse(null);
                if (album == null) {
                    return errCode("031301", "相册不存在或您已不是相册成员");
                }
                Record copy = record(album, uid, source.content);
                for (Pic p : source.pics) {
                    Pic pic = pic(copy, p.key);
                    pic.hdKey = p.hdKey;
                    pic.width = p.width;
                    pic.height = p.height;
                }
            }
            return errCode("200", "");
        }));
        social("album/piclist", (user, uid, q) -> withAlbum(user, q, a -> {
            List<Record> list = records.stream().filter(r -> r.album == a).collect(Collectors.toList());
            if (number(q.get("type")) == 1 && number(q.get("id_min")) == 0 && !list.isEmpty()) {
                a.seen.put(uid, list.get(list.size() - 1).id);
            }
            return photoPage(list, q, uid);
        }));
        social("album/personalbum", (user, uid, q) ->
                photoPage(records.stream().filter(r -> r.uid.equals(uid)).collect(Collectors.toList()), q, uid));
        social("album/picinfo", (user, uid, q) -> withRecord(user, q, r -> recordJson(r, uid)));
        social("album/developPhoto", (user, uid, q) -> {
            Pic pic = pic(number(q.get("pic_id")));
            if (pic == null || !member(pic.record.album, user) || pic.hdKey == null) {
                return errCode("031304", "这张照片没有高清原图");
            }
            pic.dev = !pic.dev;
            return errCode("200", "");
        });
        // status 1 likes, 0 takes the like back (the client sends 0 when its heart is already on)
        social("album/likerecord", (user, uid, q) -> withRecord(user, q, r -> {
            if (q.get("status").equals("0")) {
                r.likes.remove(uid);
                messages.removeIf(m -> m.type == 2 && m.record == r && m.from.equals(uid));
            } else if (r.likes.add(uid)) {
                message(2, r.uid, uid, r, null);
            }
            return errCode("200", "");
        }));
        social("album/comment", (user, uid, q) -> withRecord(user, q, r -> {
            if (q.get("content").trim().isEmpty()) {
                return errCode("031007", "请输入评论内容");
            }
            Comment reply = comments.stream().filter(c -> c.id == number(q.get("comment_id"))).findFirst().orElse(null);
            Comment comment = new Comment();
            comment.id = ++lastId;
            comment.record = r;
            comment.uid = uid;
            comment.replyTo = reply == null ? null : reply.uid;
            comment.content = q.get("content").trim();
            comment.dateline = now();
            comments.add(comment);
            message(1, r.uid, uid, r, comment);
            if (comment.replyTo != null && !comment.replyTo.equals(r.uid)) {
                message(1, comment.replyTo, uid, r, comment);
            }
            return commentJson(comment);
        }));
        social("album/commentlist", (user, uid, q) -> withRecord(user, q, r -> {
            int idMin = number(q.get("id_min"));
            List<Map<String, Object>> list = comments.stream().filter(c -> c.record == r && (idMin == 0 || c.id < idMin))
                    .sorted(Comparator.comparing((Comment c) -> c.id).reversed()).limit(BackendServer.PAGE_SIZE)
                    .map(this::commentJson).collect(Collectors.toList());
            return obj("commentList", list);
        }));
        social("album/delcomment", (user, uid, q) -> {
            Comment comment = comments.stream().filter(c -> c.id == number(q.get("comment_id"))).findFirst().orElse(null);
            if (comment == null || !(comment.uid.equals(uid) || comment.record.uid.equals(uid))) {
                return errCode("031305", "只能删除自己的评论");
            }
            comments.remove(comment);
            messages.removeIf(m -> m.comment == comment);
            return errCode("200", "");
        });
        social("album/delrecord", (user, uid, q) -> withRecord(user, q, r -> {
            if (!r.uid.equals(uid)) {
                return errCode("031306", "只能删除自己的照片");
            }
            records.remove(r);
            comments.removeIf(c -> c.record == r);
            messages.removeIf(m -> m.record == r);
            return errCode("200", "");
        }));
        // type 1: the unread messages, which are read from then on; type 0: all, paged by id
        social("album/meslist", (user, uid, q) -> {
            int gid = number(q.get("gid")), idMin = number(q.get("id_min"));
            boolean unread = number(q.get("type")) == 1;
            List<Message> list = messages.stream().filter(m -> m.to.equals(uid) && (gid == 0 || m.record.album.gid == gid)
                    && (unread ? !m.read : idMin == 0 || m.id < idMin))
                    .sorted(Comparator.comparing((Message m) -> m.id).reversed()).limit(BackendServer.PAGE_SIZE)
                    .collect(Collectors.toList());
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Message m : list) {
                m.read = true;
                rows.add(obj("id", m.id, "type", m.type, "imgUrl", url(m.record.pics.isEmpty() ? "" : m.record.pics.get(0).key),
                        "dateline", m.dateline, "recordId", m.record.id, "user", userJson(m.from),
                        "comment", m.comment == null ? null : obj("id", m.comment.id, "content", m.comment.content)));
            }
            return obj("total", rows.size(), "mesList", rows);
        });
        social("album/delmes", (user, uid, q) -> {
            int id = number(q.get("id")), gid = number(q.get("gid"));
            messages.removeIf(m -> m.to.equals(uid) && (id == 0 || m.id == id) && (gid == 0 || m.record.album.gid == gid));
            return errCode("200", "");
        });
        social("album/newmesnum", (user, uid, q) -> {
            int gid = number(q.get("gid"));
            List<Message> unread = messages.stream().filter(m -> m.to.equals(uid) && !m.read
                    && (gid == 0 || m.record.album.gid == gid)).collect(Collectors.toList());
            Map<String, Object> last = unread.isEmpty() ? null : userJson(unread.get(unread.size() - 1).from);
            return obj("num", unread.size(), "user", last == null ? null : obj("uid", last.get("uid"), "face", last.get("face")));
        });
    }

    private Record record(Album album, String uid, String content) {
        Record record = new Record();
        record.id = ++lastId;
        record.album = album;
        record.uid = uid;
        record.content = content;
        record.dateline = now();
        records.add(record);
        return record;
    }

    private Pic pic(Record record, String key) {
        Pic pic = new Pic();
        pic.id = ++lastId;
        pic.record = record;
        pic.key = key;
        record.pics.add(pic);
        return pic;
    }

    private Pic pic(int id) {
        return records.stream().flatMap(r -> r.pics.stream()).filter(p -> p.id == id).findFirst().orElse(null);
    }

    private interface RecordEndpoint {
        Object answer(Record record) throws Exception;
    }

    private Object withRecord(Map<String, Object> user, Request q, RecordEndpoint endpoint) throws Exception {
        Record record = records.stream().filter(r -> r.id == number(q.get("record_id"))).findFirst().orElse(null);
        return record == null || !member(record.album, user) ? errCode("031301", "照片不存在或您已不是相册成员") : endpoint.answer(record);
    }

    private void message(int type, String to, String from, Record record, Comment comment) {
        if (!to.equals(from)) {
            Message m = new Message();
            m.id = ++lastId;
            m.type = type;
            m.to = to;
            m.from = from;
            m.record = record;
            m.comment = comment;
            m.dateline = now();
            messages.add(m);
        }
    }

    /** Home time (type 1: records, by record_id) or photo wall (type 0: photos, by pic_id), the latest first. */
    private Map<String, Object> photoPage(List<Record> list, Request q, String uid) {
        int idMin = number(q.get("id_min"));
        List<Map<String, Object>> rows = new ArrayList<>();
        if (number(q.get("type")) == 1) {
            list.stream().filter(r -> idMin == 0 || r.id < idMin).sorted(Comparator.comparing((Record r) -> r.id).reversed())
                    .limit(BackendServer.PAGE_SIZE).forEach(r -> rows.add(recordJson(r, uid)));
            return obj("total", list.size(), "recordInfo", rows);
        }
        list.stream().flatMap(r -> r.pics.stream()).filter(p -> idMin == 0 || p.id < idMin)
                .sorted(Comparator.comparing((Pic p) -> p.id).reversed()).limit(BackendServer.PAGE_SIZE)
                .forEach(p -> rows.add(obj("pic_id", p.id, "width", p.width, "height", p.height, "dateline", p.record.dateline,
                        "record_id", p.record.id, "nickname", userJson(p.record.uid).get("nickname"), "imgUrl", url(p.key))));
        return obj("total", list.stream().mapToInt(r -> r.pics.size()).sum(), "picList", rows);
    }

    private Map<String, Object> recordJson(Record r, String uid) {
        List<Map<String, Object>> pics = new ArrayList<>(), likes = new ArrayList<>();
        for (Pic p : r.pics) {
            pics.add(obj("pic_id", p.id, "imgUrl", url(p.key), "have_HD", p.hdKey == null ? "N" : "Y", "isDev", p.dev ? "Y" : "N"));
        }
        for (String liker : r.likes) {
            likes.add(userJson(liker));
        }
        return obj("record_id", r.id, "content", r.content, "dateline", r.dateline,
                "commentNum", comments.stream().filter(c -> c.record == r).count(), "likeNum", r.likes.size(),
                "is_like", r.likes.contains(uid) ? "Y" : "N", "user", userJson(r.uid), "pic", pics, "recordLike", likes);
    }

    private Map<String, Object> commentJson(Comment c) {
        return obj("id", c.id, "content", c.content, "dateline", c.dateline, "user", userJson(c.uid),
                "com_user", c.replyTo == null ? null : userJson(c.replyTo));
    }

    /** A user as the album screens read one (SimpleUserEntity and SimpleUserEntityWithUid). */
    private Map<String, Object> userJson(String uid) {
        Map<String, Object> user = s.accounts.byId(uid);
        String face = user == null ? "" : String.valueOf(user.getOrDefault("face", ""));
        return obj("uid", Integer.parseInt(uid), "nickname", user == null ? "" : user.get("nickname"), "mark_name", "",
                "markName", "", "face", url(face), "username", user == null ? "" : user.get("username"));
    }

    // ---- helpers ----

    /** Stores an uploaded file and returns its key; null for no file. */
    private String store(byte[] file, String key) {
        if (file == null) {
            return null;
        }
        s.putFile(key, file);
        return key;
    }

    private static String url(String key) {
        return key == null || key.isEmpty() ? "" : IMAGES + key;
    }

    private static <T> List<T> slice(List<T> rows, int from) {
        from = Math.min(Math.max(from, 0), rows.size());
        return new ArrayList<>(rows.subList(from, Math.min(from + BackendServer.PAGE_SIZE, rows.size())));
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double money(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String amount(double money) {
        return String.format(Locale.US, "%.2f", money);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static LocalDateTime daysAgo(Object days) {
        return LocalDateTime.now().minusDays(((Number) days).longValue());
    }

    private static Map<String, Object> time(LocalDateTime at) {
        return obj("time", at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }
}
