/*
 * Part of the backend stand-in: shops, goods, orders and vouchers.
 * A shop is a tribe of Tribes (table "tribes", with categoryId and lat/lng); goods are the "goods" rows
 * (with goodsIntro, bangBi = the 帮币 an order may use, stock, payType, couldReturn). The fixture adds
 * "tribeCategories", "goodsComments" (with the shop's replies), group-buy "vouchers" and their
 * "voucherComments". In memory: likes, orders and their states, refunds, bought vouchers.
 * Order states (payStatus): 6 unpaid, 4 unpaid by Alipay / 5 unpaid in cash with the 帮币 held, 1 paid and
 * unused (check code), 2 sent by the shop (no call of the app does that), 3 done, 7 cancelled, 11 refund asked.
 * 帮币 come off the shared balance when an order is submitted and go back when its payment or the order is
 * cancelled; a voucher is bought with the balance and an unused one returned to it.
 * Endpoints: getTribeGoodsList, getNearTribeGoodsList, getRecommendTribeGoodsList, getTribeCategory,
 * getGoodsInfoV2, objectAddLikeV2, getCommentInfoListV2, getCouldUseBangBiCountV2, saveGoodsOrderFormInfo,
 * payGoodsOrderForm, writePayInfoIntoMySql, canclePay, getMyOrderList, updateNewOrderInfo, cancleOrderV2,
 * deleteMyOrder, refund/refundApply, refund/getRefundInfoByMobile, addOneCommentInfoV2, getAppBngListV6,
 * getAppGoodsListNew, getApponeShopAllGoodsNew, getMyVoucherListNew and the six calls to the empty method
 * "" (told apart by their parameters: voucherNum, starNum, goodsPrice, objectId, goodsId, shopId).
 * Pages: bngapp/goods_intro.html?id=&flag=shop|goods, the shop's intro (shopIntro) or the voucher's (goodsIntro);
 * bngapp/businessList.html, the shops (those with goods) with address and phone, each linking to its intro.
 */
package standin;

import static standin.BackendServer.code;
import static standin.BackendServer.obj;
import static standin.BackendServer.ok;
import static standin.BackendServer.page;
import static standin.Tribes.newestFirst;
import static standin.Tribes.str;
import static standin.Tribes.time;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Shops {

    /** Refusals besides Tribes': 20004 sold out, 20005 not allowed in the order's state. */
    static final int SOLD_OUT = 20004, WRONG_STATE = 20005;
    private static final List<String> UNPAID = List.of("4", "5", "6"), PAID = List.of("1", "2", "3", "8", "9", "10"),
            DONE = List.of("3", "8", "9", "10");

    private final BackendServer s;
    private final Tribes tribes;
    private final Set<String> likes = new HashSet<>(); // userId|goodsId
    private final SecureRandom random = new SecureRandom();
    private int lastId = 5000;

    Shops(BackendServer s, Tribes tribes) {
        this.s = s;
        this.tribes = tribes;

        // ---- shops with their goods, categories ----
        s.ibs("getTribeGoodsList", q -> page(shopRows(q, shops(q)), q.get("nextCursor")));
        s.ibs("getNearTribeGoodsList", q -> {
            List<Map<String, Object>> shops = shops(q);
            shops.sort(Comparator.comparingDouble(t -> distance(q, t)));
            return page(shopRows(q, shops), q.get("nextCursor"));
        });
        s.ibs("getRecommendTribeGoodsList", q -> {
            List<Map<String, Object>> shops = shops(q);
            shops.sort(Comparator.comparing((Map<String, Object> t) -> star(str(t, "shopId"))).reversed());
            return page(shopRows(q, shops), q.get("nextCursor"));
        });
        s.ibs("getTribeCategory", q -> ok(s.table("tribeCategories")));

        // ---- goods detail, like, comments, usable 帮币 ----
        s.ibs("getGoodsInfoV2", q -> {
            Map<String, Object> g = goods(q.get("goodsId"));
            if (g == null) {
                return code(Tribes.NONE, "商品不存在");
            }
            Map<String, Object> t = tribes.tribe(str(g, "shopId"));
            return ok(List.of(obj("goodstitle", g.get("goodsTitle"), "goodsimage", g.get("imageName"),
                    "goodsPrice", g.get("goodsPrice"), "originalPrice", g.get("originalPrice"), "sellnum", String.valueOf(sold(g)),
                    "likeCount", String.valueOf(likes.stream().filter(l -> l.endsWith("|" + g.get("goodsId"))).count()),
                    "islike", likes.contains(q.get("userId") + "|" + g.get("goodsId")) ? "1" : "0",
                    "shopAddress", t.get("shopAddress"), "shopimage", t.get("shopLogo"),
                    "tribeMemberCount", String.valueOf(tribes.followers(str(t, "shopId")).size()),
                    "goodsIntro", g.get("goodsIntro"), "tags", tribes.tagsOf(t))));
        });
        s.ibs("objectAddLikeV2", q -> {
            if (goods(q.get("objectId")) == null || s.accounts.byId(q.get("userId")) == null) {
                return code(Tribes.NONE, "商品不存在");
            }
            String like = q.get("userId") + "|" + q.get("objectId");
            if (likes.remove(like)) {
                return code(201, "已取消喜欢");
            }
            likes.add(like);
            return code(202, "已喜欢");
        });
        s.ibs("getCommentInfoListV2", q -> page(newestFirst(s.table("goodsComments").stream()
                .filter(c -> str(c, "objectId").equals(q.get("objectId")) && str(c, "type").equals(q.get("type")))
                .collect(Collectors.toList())).stream()
                .map(c -> obj("commentId", c.get("commentId"), "objectId", c.get("objectId"), "userId", c.get("userId"),
                        "nickname", c.get("nickname"), "face", c.get("face"), "content", c.get("content"),
                        "createTime", time(c.get("createTime")), "imgurl", c.get("images"),
                        "childCommentList", Tribes.list(c, "replies").stream().map(r -> obj("content", r)).collect(Collectors.toList())))
                .collect(Collectors.toList()), q.get("nextCursor")));
        s.ibs("getCouldUseBangBiCountV2", q -> {
            Map<String, Object> g = goods(q.get("goodsId"));
            if (g == null) {
                return code(Tribes.NONE, "商品不存在");
            }
            boolean user = s.accounts.byId(q.get("userId")) != null;
            return ok(List.of(obj("count", g.get("bangBi"), "payType", g.get("payType"),
                    "mybanlance", user ? s.accounts.coins(q.get("userId")).toPlainString() : "0")));
        });
        s.ibs("addOneCommentInfoV2", q -> {
            Map<String, Object> order = order("orderId", q.get("orderId"));
            Map<String, Object> user = s.accounts.byId(q.get("userId"));
            if (order == null || user == null || !order.get("userId").equals(q.get("userId"))) {
                return code(Tribes.NONE, "订单不存在");
            }
            if (!DONE.contains(order.get("payStatus")) || !"0".equals(order.get("iscomment"))) {
                return code(WRONG_STATE, "该订单不能评价");
            }
            if (q.get("content").isBlank()) {
                return code(Tribes.NONE, "请输入评论内容");
            }
            s.table("goodsComments").add(obj("commentId", newId(), "objectId", order.get("goodsId"), "type", q.get("type"),
                    "shopId", order.get("shopId"), "userId", q.get("userId"), "nickname", user.get("nickname"),
                    "face", user.get("face"), "content", q.get("content"), "starNum", q.get("starNum"),
                    "images", Arrays.stream(q.get("imageUrls").split(",")).filter(i -> !i.isBlank()).collect(Collectors.toList()),
                    "replies", List.of(), "createTime", System.currentTimeMillis()));
            order.put("iscomment", "1");
            return code(202, "评价成功");
        });

        // ---- orders: create, pay, cancel the payment ----
        s.ibs("saveGoodsOrderFormInfo", q -> {
            Map<String, Object> g = goods(q.get("goodsId"));
            if (g == null || s.accounts.byId(q.get("userId")) == null) {
                return code(Tribes.NONE, "商品不存在");
            }
            if (sold(g) >= Integer.parseInt(str(g, "stock"))) {
                return code(SOLD_OUT, "该商品已售完");
            }
            String id = newId();
            String orderNum = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id;
            s.table("orders").add(obj("orderId", id, "orderNum", orderNum, "userId", q.get("userId"), "goodsId", g.get("goodsId"),
                    "shopId", g.get("shopId"), "totalPrice", g.get("goodsPrice"), "payMoney", g.get("goodsPrice"),
                    "buyBbTotal", "0", "leaveWords", "", "payType", "", "payStatus", "6", "checkCode", "", "iscomment", "0",
                    "createTime", System.currentTimeMillis()));
            return ok(List.of(obj("orderNum", orderNum, "totalPrice", g.get("goodsPrice"))));
        });
        s.ibs("payGoodsOrderForm", q -> {
            Map<String, Object> order = order("orderNum", q.get("orderNum"));
            if (order == null || !order.get("userId").equals(q.get("userId"))) {
                return code(Tribes.NONE, "订单不存在");
            }
            if (!UNPAID.contains(order.get("payStatus"))) {
                return code(WRONG_STATE, "订单已支付或已取消");
            }
            Map<String, Object> g = goods(str(order, "goodsId"));
            if (!List.of(str(g, "payType").split(",")).contains(q.get("payType"))) {
                return code(WRONG_STATE, "不支持该支付方式");
            }
            BigDecimal coins = q.get("isBb").equals("1") ? new BigDecimal(q.get("buyBbTotal")) : BigDecimal.ZERO;
            if (coins.signum() < 0 || coins.compareTo(new BigDecimal(str(g, "bangBi"))) > 0) {
                return code(WRONG_STATE, "超出可用帮币");
            }
            BigDecimal held = new BigDecimal(str(order, "buyBbTotal"));
            if (!s.accounts.addCoins(q.get("userId"), held.subtract(coins), "订单帮币抵扣")) {
                return code(Tribes.TOO_POOR, "帮币余额不足，请先充值");
            }
            order.putAll(obj("buyBbTotal", coins.toPlainString(), "leaveWords", q.get("leaveWords"), "payType", q.get("payType"),
                    "payMoney", new BigDecimal(str(order, "totalPrice")).subtract(coins).toPlainString(),
                    "payStatus", q.get("payType").equals("1") ? "4" : "5"));
            return code(202, "订单已提交");
        });
        s.ibs("writePayInfoIntoMySql", q -> {
            Map<String, Object> order = order("orderNum", q.get("orderNum"));
            if (order == null) {
                return code(Tribes.NONE, "订单不存在");
            }
            if (!List.of("4", "5").contains(order.get("payStatus")) || !q.get("payflag").equals(order.get("payType"))
                    || !q.get("resultCode").equals("9000")
                    || new BigDecimal(q.get("totalfee")).compareTo(new BigDecimal(str(order, "payMoney"))) != 0) {
                return code(WRONG_STATE, "支付未完成");
            }
            order.put("checkCode", String.format("%06d%06d", random.nextInt(1000000), random.nextInt(1000000)));
            order.put("payStatus", "1");
            return code(201, "支付成功");
        });
        s.ibs("canclePay", q -> {
            Map<String, Object> order = order("orderNum", q.get("orderNum"));
            if (order == null || !List.of("4", "5").contains(order.get("payStatus"))) {
                return code(WRONG_STATE, "没有待支付的订单");
            }
            release(order, "6");
            return code(201, "已取消支付");
        });

        // ---- my orders ----
        s.ibs("getMyOrderList", q -> {
            List<String> states = Map.of("2", UNPAID, "3", List.of("1", "2"), "4", DONE, "5", List.of("11", "12", "13", "14", "15"))
                    .get(q.get("payStatus"));
            return page(newestFirst(s.table("orders").stream()
                    .filter(o -> o.get("userId").equals(q.get("userId")) && !o.containsKey("deleted")
                            && (states == null || states.contains(o.get("payStatus")))
                            && !(q.get("payStatus").equals("4") && "1".equals(o.get("iscomment"))))
                    .collect(Collectors.toList())).stream().map(this::orderRow).collect(Collectors.toList()), q.get("nextCursor"));
        });
        s.ibs("updateNewOrderInfo", q -> {
            Map<String, Object> order = order("orderId", q.get("orderId"));
            if (order == null || !q.get("status").equals("3") || !List.of("1", "2").contains(order.get("payStatus"))) {
                return code(WRONG_STATE, "该订单不能确认");
            }
            order.put("payStatus", "3");
            return code(201, "确认成功");
        });
        s.ibs("cancleOrderV2", q -> {
            Map<String, Object> order = order("orderNum", q.get("orderNum"));
            if (order == null || !UNPAID.contains(order.get("payStatus"))) {
                return code(WRONG_STATE, "只能取消未付款的订单");
            }
            release(order, "7");
            return code(201, "取消成功");
        });
        s.ibs("deleteMyOrder", q -> {
            List<Map<String, Object>> orders = Arrays.stream(q.get("orderNum").split(",")).map(n -> order("orderNum", n))
                    .collect(Collectors.toList());
            if (orders.contains(null)) {
                return code(Tribes.NONE, "订单不存在");
            }
            if (orders.stream().anyMatch(o -> List.of("1", "2", "4", "5", "11").contains(o.get("payStatus")))) {
                return code(WRONG_STATE, "进行中的订单不能删除");
            }
            orders.forEach(o -> o.put("deleted", true));
            return code(203, "删除成功");
        });
        s.ibs("refund/refundApply", q -> {
            Map<String, Object> order = order("orderId", q.get("orderid"));
            if (order == null) {
                return code(Tribes.NONE, "订单不存在");
            }
            if (!PAID.contains(order.get("payStatus"))) {
                return code(WRONG_STATE, UNPAID.contains(order.get("payStatus")) ? "订单未付款，不能退款" : "该订单不能退款");
            }
            if (!"1".equals(goods(str(order, "goodsId")).get("couldReturn"))) {
                return code(WRONG_STATE, "该商品不支持退款");
            }
            s.table("refunds").add(obj("orderId", order.get("orderId"), "reason", q.get("reason"),
                    "images", Tribes.images(q.get("images")), "status", "1", "createTime", System.currentTimeMillis()));
            order.put("payStatus", "11");
            return code(202, "退款申请已提交");
        });
        s.ibs("refund/getRefundInfoByMobile", q -> {
            Map<String, Object> refund = tribes.row("refunds", "orderId", q.get("orderId"));
            if (refund == null) {
                return code(Tribes.NONE, "没有退款记录");
            }
            Map<String, Object> order = order("orderId", q.get("orderId"));
            Map<String, Object> g = goods(str(order, "goodsId"));
            Map<String, Object> t = tribes.tribe(str(order, "shopId"));
            return ok(List.of(obj("orderNum", order.get("orderNum"), "goodsName", g.get("goodsName"), "shopName", t.get("shopName"),
                    "shopImage", t.get("shopLogo"), "customerNum", t.get("shopMobile"), "payType", order.get("payType"),
                    "status", refund.get("status"), "notice", refund.get("reason"))));
        });

        // ---- the old 帮你购 tab: coin goods, shops with vouchers, my vouchers ----
        s.ibs("getAppBngListV6", q -> {
            List<Map<String, Object>> goods = new ArrayList<>(s.table("goods"));
            if (q.get("is_discount").equals("1")) {
                goods.removeIf(g -> price(g, "goodsPrice").compareTo(price(g, "originalPrice")) >= 0);
                goods.sort(Comparator.comparing(g -> price(g, "goodsPrice").divide(price(g, "originalPrice"), 4, RoundingMode.HALF_UP)));
            } else {
                goods.sort(Comparator.comparing((Map<String, Object> g) -> Integer.valueOf(str(g, "goodsId"))).reversed());
            }
            return page(goods.stream().map(g -> obj("goodsId", g.get("goodsId"), "goodsName", g.get("goodsName"),
                    "shopName", tribes.tribe(str(g, "shopId")).get("shopName"), "goodsPrice", g.get("goodsPrice"),
                    "imageUrl", s.url() + "/" + g.get("imageName"))).collect(Collectors.toList()), q.get("mid"));
        });
        s.ibs("getAppGoodsListNew", q -> page(s.table("tribes").stream()
                .filter(t -> !vouchersOf(str(t, "shopId")).isEmpty())
                .map(t -> {
                    List<Map<String, Object>> comments = voucherComments(str(t, "shopId"));
                    return obj("shopid", t.get("shopId"), "shopname", t.get("shopName"), "star", average(comments, "star_num"),
                            "count", String.valueOf(comments.size()), "vouchercount", String.valueOf(vouchersOf(str(t, "shopId")).size()),
                            "goods", vouchersOf(str(t, "shopId")).stream().map(this::voucherItem).collect(Collectors.toList()));
                }).collect(Collectors.toList()), q.get("nextCursor")));
        s.ibs("getApponeShopAllGoodsNew", q -> ok(vouchersOf(q.get("shopId")).stream().map(this::voucherItem)
                .collect(Collectors.toList())));
        s.ibs("getMyVoucherListNew", q -> page(newestFirst(tribes.rows("myVouchers", "userId", q.get("userId"))).stream()
                .map(v -> {
                    Map<String, Object> voucher = voucher(str(v, "goodsId"));
                    return obj("goodsName", voucher.get("goodsName"), "goodsPrice", voucher.get("goodsPrice"),
                            "imageUrl", voucher.get("imageUrl"), "shopName", tribes.tribe(str(voucher, "shopId")).get("shopName"),
                            "status", v.get("status"), "voucherNum", v.get("voucherNum"), "voucherPwd", v.get("voucherPwd"));
                }).collect(Collectors.toList()), q.get("nextCursor")));

        // ---- the empty method: shop detail, voucher detail, voucher comments, comment, buy, return ----
        s.ibs("", q -> q.params.containsKey("voucherNum") ? returnVoucher(q) : q.params.containsKey("starNum") ? rateVoucher(q)
                : q.params.containsKey("goodsPrice") ? buyVoucher(q) : q.params.containsKey("objectId") ? voucherCommentList(q)
                : q.params.containsKey("goodsId") ? voucherInfo(q) : shopInfo(q));

        // ---- pages: a shop's or voucher's intro, the merchant list (its links open in the same web view) ----
        s.social("ibsApp/page/bngapp/goods_intro.html", q -> {
            boolean shop = q.get("flag").equals("shop");
            Map<String, Object> row = shop ? tribes.tribe(q.get("id")) : voucher(q.get("id"));
            return row == null ? Home.html("介绍", "<p>" + (shop ? "商家" : "代金券") + "不存在</p>")
                    : Home.html(str(row, shop ? "shopName" : "goodsName"), str(row, shop ? "shopIntro" : "goodsIntro"));
        });
        s.social("ibsApp/page/bngapp/businessList.html", q -> Home.html("商家资讯", shops(q).stream()
                .map(t -> "<p><a href=\"/ibsApp/page/bngapp/goods_intro.html?id=" + t.get("shopId") + "&flag=shop\">" + t.get("shopName")
                        + "</a> " + t.get("shopAddress") + " " + t.get("shopMobile") + "</p>").collect(Collectors.joining())));
    }

    // ---- vouchers ----

    private Map<String, Object> shopInfo(Request q) {
        Map<String, Object> t = tribes.tribe(q.get("shopId"));
        if (t == null) {
            return code(Tribes.NONE, "商家不存在");
        }
        List<Map<String, Object>> comments = voucherComments(str(t, "shopId"));
        return ok(List.of(obj("shopname", t.get("shopName"), "images", t.get("shopLogo"), "star", average(comments, "star_num"),
                "count", String.valueOf(comments.size()), "address", t.get("shopAddress"), "mobile", t.get("shopMobile"),
                "vouchercount", String.valueOf(vouchersOf(str(t, "shopId")).size()), "description", t.get("shopIntro"),
                "commentlist", comments.stream().map(c -> voucherComment(c, i -> obj(String.valueOf(i), Tribes.list(c, "images").get(i))))
                        .collect(Collectors.toList()),
                "voucherList", vouchersOf(str(t, "shopId")).stream().map(this::voucherItem).collect(Collectors.toList()))));
    }

    private Map<String, Object> voucherInfo(Request q) {
        Map<String, Object> v = voucher(q.get("goodsId"));
        if (v == null) {
            return code(Tribes.NONE, "代金券不存在");
        }
        Map<String, Object> t = tribes.tribe(str(v, "shopId"));
        List<Map<String, Object>> comments = newestFirst(tribes.rows("voucherComments", "objectId", str(v, "goodsId")));
        return ok(List.of(obj("goods_id", v.get("goodsId"), "goods_name", v.get("goodsName"), "goods_price", v.get("goodsPrice"),
                "original_price", v.get("original_Price"), "goods_intro", v.get("goodsIntro"), "goodsimages", v.get("imageUrl"),
                "sell_num", String.valueOf(tribes.rows("myVouchers", "goodsId", str(v, "goodsId")).size()),
                "shop_id", v.get("shopId"), "shopname", t.get("shopName"), "star", average(comments, "star_num"),
                "count", String.valueOf(comments.size()), "address", t.get("shopAddress"), "mobile", t.get("shopMobile"),
                "commentlist", comments.stream().map(c -> voucherComment(c, i -> Tribes.list(c, "images").get(i)))
                        .collect(Collectors.toList()))));
    }

    /** The list counts its cursor from 1. */
    private Map<String, Object> voucherCommentList(Request q) {
        Map<String, Object> reply = page(newestFirst(tribes.rows("voucherComments", "objectId", q.get("objectId"))).stream()
                .map(c -> obj("commentId", c.get("commentId"), "objectId", c.get("objectId"), "nickname", c.get("nickname"),
                        "smallImageUrl", c.get("small_image_url"), "content", c.get("content"), "starNum", c.get("star_num"),
                        "type", "1", "createTime", time(c.get("createTime")), "imageUrl", c.get("images")))
                .collect(Collectors.toList()), String.valueOf(Math.max(Integer.parseInt(q.get("nextCursor")) - 1, 0)));
        reply.put("nextCursor", (Integer) reply.get("nextCursor") + 1);
        return reply;
    }

    private Map<String, Object> rateVoucher(Request q) {
        Map<String, Object> user = s.accounts.byId(q.get("userId"));
        if (user == null || voucher(q.get("objectId")) == null) {
            return code(Tribes.NONE, "代金券不存在");
        }
        s.table("voucherComments").add(obj("commentId", newId(), "objectId", q.get("objectId"), "userId", q.get("userId"),
                "nickname", user.get("nickname"), "small_image_url", user.get("face"),
                "star_num", String.valueOf((int) Float.parseFloat(q.get("starNum"))), "content", q.get("content"),
                "images", List.of(), "createTime", System.currentTimeMillis()));
        Map<String, Object> bought = tribes.row("myVouchers", "voucherNum", q.get("voucherId"));
        if (bought != null && bought.get("userId").equals(q.get("userId"))) {
            bought.put("status", "3");
        }
        return ok(List.of(obj("result", "true")));
    }

    /** Buys as many vouchers as the sum pays for, with the 帮币 balance. */
    private Map<String, Object> buyVoucher(Request q) {
        Map<String, Object> v = voucher(q.get("goodsId"));
        if (s.accounts.byId(q.get("userId")) == null) {
            return code(Tribes.NONE, "对不起，您当前处于非法登录状态，不能进行购买！");
        }
        BigDecimal sum = new BigDecimal(q.get("goodsPrice"));
        BigDecimal[] count = v == null ? null : sum.divideAndRemainder(price(v, "goodsPrice"));
        if (count == null || count[0].signum() <= 0 || count[1].signum() != 0) {
            return code(Tribes.NONE, "代金券或金额不对");
        }
        if (tribes.rows("myVouchers", "goodsId", str(v, "goodsId")).size() + count[0].intValue() > Integer.parseInt(str(v, "stock"))) {
            return code(SOLD_OUT, "对不起，该商品已售完！");
        }
        if (!s.accounts.addCoins(q.get("userId"), sum.negate(), "购买代金券")) {
            return code(Tribes.TOO_POOR, "余额不足，请先充值");
        }
        List<Object> bought = new ArrayList<>();
        for (int i = 0; i < count[0].intValue(); i++) {
            String num = String.format("%04d%06d", Integer.parseInt(newId()) % 10000, random.nextInt(1000000));
            s.table("myVouchers").add(obj("voucherNum", num, "voucherPwd", String.format("%06d", random.nextInt(1000000)),
                    "userId", q.get("userId"), "goodsId", v.get("goodsId"), "status", "0", "createTime", System.currentTimeMillis()));
            bought.add(obj("voucherNum", num));
        }
        return ok(bought);
    }

    /** An unused voucher goes back: its price returns to the balance. */
    private Map<String, Object> returnVoucher(Request q) {
        Map<String, Object> bought = tribes.row("myVouchers", "voucherNum", q.get("voucherNum"));
        if (bought == null || !"0".equals(bought.get("status"))) {
            return code(WRONG_STATE, "该代金券不能退款");
        }
        s.accounts.addCoins(str(bought, "userId"), price(voucher(str(bought, "goodsId")), "goodsPrice"), "代金券退款");
        bought.put("status", "4");
        return ok(List.of(obj("result", "true")));
    }

    private Map<String, Object> voucherComment(Map<String, Object> c, Function<Integer, Object> image) {
        return obj("comment_id", c.get("commentId"), "object_id", c.get("objectId"), "user_id", c.get("userId"),
                "nickname", c.get("nickname"), "small_image_url", c.get("small_image_url"), "star_num", c.get("star_num"),
                "content", c.get("content"), "create_time", time(c.get("createTime")), "type", "1",
                "image", IntStream.range(0, Tribes.list(c, "images").size()).mapToObj(image::apply)
                        .collect(Collectors.toList()));
    }

    private Map<String, Object> voucherItem(Map<String, Object> v) {
        return obj("goodsId", v.get("goodsId"), "goodsName", v.get("goodsName"), "goodsPrice", v.get("goodsPrice"),
                "original_Price", v.get("original_Price"), "imageUrl", v.get("imageUrl"),
                "sellNum", String.valueOf(tribes.rows("myVouchers", "goodsId", str(v, "goodsId")).size()));
    }

    private Map<String, Object> voucher(String goodsId) {
        return tribes.row("vouchers", "goodsId", goodsId);
    }

    private List<Map<String, Object>> vouchersOf(String shopId) {
        return tribes.rows("vouchers", "shopId", shopId);
    }

    private List<Map<String, Object>> voucherComments(String shopId) {
        return newestFirst(s.table("voucherComments").stream()
                .filter(c -> shopId.equals(str(voucher(str(c, "objectId")), "shopId"))).collect(Collectors.toList()));
    }

    // ---- shops, goods, orders ----

    /** The shops with goods, by name and category, in fixture order. */
    private List<Map<String, Object>> shops(Request q) {
        return s.table("tribes").stream()
                .filter(t -> !tribes.rows("goods", "shopId", str(t, "shopId")).isEmpty()
                        && str(t, "shopName").contains(q.get("shopName"))
                        && (q.get("shoptype").isEmpty() || q.get("shoptype").equals(t.get("categoryId"))))
                .collect(Collectors.toList());
    }

    private List<Object> shopRows(Request q, List<Map<String, Object>> shops) {
        return shops.stream().map(t -> obj("shopId", t.get("shopId"), "shopName", t.get("shopName"), "shopImages", t.get("shopLogo"),
                "distance", String.valueOf(Math.round(distance(q, t))), "star", star(str(t, "shopId")),
                "goodslist", tribes.rows("goods", "shopId", str(t, "shopId")).stream()
                        .map(g -> obj("goodsId", g.get("goodsId"), "goodsName", g.get("goodsName"), "goodsTitle", g.get("goodsTitle"),
                                "goodsPrice", g.get("goodsPrice"), "originalPrice", g.get("originalPrice"), "imageUrl", g.get("imageName")))
                        .collect(Collectors.toList())))
                .collect(Collectors.toList());
    }

    /** Metres from the position sent (mapY latitude, mapX longitude) to the shop. */
    private static double distance(Request q, Map<String, Object> shop) {
        double lat1 = Math.toRadians(Double.parseDouble(q.get("mapY"))), lat2 = Math.toRadians(Double.parseDouble(str(shop, "lat")));
        double dLng = Math.toRadians(Double.parseDouble(str(shop, "lng")) - Double.parseDouble(q.get("mapX")));
        double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** The shop's rating: the mean of the stars its goods' comments gave. */
    private String star(String shopId) {
        return average(tribes.rows("goodsComments", "shopId", shopId), "starNum");
    }

    private static String average(List<Map<String, Object>> rows, String key) {
        return rows.stream().mapToInt(r -> Integer.parseInt(str(r, key))).average().stream()
                .mapToObj(a -> BigDecimal.valueOf(a).setScale(1, RoundingMode.HALF_UP).toPlainString()).findFirst().orElse("0");
    }

    private Map<String, Object> goods(String goodsId) {
        return tribes.row("goods", "goodsId", goodsId);
    }

    /** How many orders of the goods are paid. */
    private long sold(Map<String, Object> goods) {
        return s.table("orders").stream().filter(o -> o.get("goodsId").equals(goods.get("goodsId")) && PAID.contains(o.get("payStatus")))
                .count();
    }

    private Map<String, Object> order(String key, String value) {
        return tribes.row("orders", key, value);
    }

    /** The 帮币 held for the order go back to the balance; the order takes the new state. */
    private void release(Map<String, Object> order, String state) {
        s.accounts.addCoins(str(order, "userId"), new BigDecimal(str(order, "buyBbTotal")), "订单帮币退回");
        order.putAll(obj("buyBbTotal", "0", "payMoney", order.get("totalPrice"), "payStatus", state));
    }

    private Map<String, Object> orderRow(Map<String, Object> o) {
        Map<String, Object> g = goods(str(o, "goodsId"));
        return obj("orderId", o.get("orderId"), "orderNum", o.get("orderNum"), "goodsId", o.get("goodsId"),
                "goodsname", g.get("goodsName"), "goodsTitle", g.get("goodsTitle"), "goodsPrice", g.get("goodsPrice"),
                "originalPrice", g.get("originalPrice"), "totalPrice", o.get("totalPrice"), "buyBbTotal", o.get("buyBbTotal"),
                "imagename", g.get("imageName"), "shopId", o.get("shopId"),
                "shopname", tribes.tribe(str(o, "shopId")).get("shopName"), "payStatus", o.get("payStatus"),
                "couldReturn", g.get("couldReturn"), "iscomment", o.get("iscomment"), "checkCode", o.get("checkCode"),
                "leaveWords", o.get("leaveWords"));
    }

    private static BigDecimal price(Map<String, Object> row, String key) {
        return new BigDecimal(str(row, key));
    }

    private String newId() {
        return String.valueOf(++lastId);
    }
}
