/*
 * Stand-in for the app's backend (index.php?&c=...&a=...): the data and the rules of each endpoint.
 * Everything is kept in memory, seeded from seed.json beside this file. The data lives in plain
 * java.util maps and lists held in the JVM's system properties, so every class loader (each
 * Robolectric sandbox, the test itself) sees one store.
 */
package apiserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Answers each backend route and the two WeChat sign-in endpoints from one in-memory map, and
 * every call holds that map's lock. The only parts that follow public services are the Qiniu
 * upload token, the WeChat Pay charge and the WeChat OAuth answers, and each of these does less
 * than the real service.
 */
public class Store {

    static final String IMG = "https://img.bookshare.example";
    static final int PAGE = 10;

    // ---------------------------------------------------------------- data

    /** The whole store: one map per JVM. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> db() {
        synchronized (System.getProperties()) {
            Map<String, Object> db = (Map<String, Object>) System.getProperties().get("apiserver.db");
            if (db == null) {
                db = seed();
                System.getProperties().put("apiserver.db", db);
            }
            return db;
        }
    }

    /** One table of the store (users, books, copies, cart, orders, trades, comments, favs, sheets, follows, ...). */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> table(String name) {
        Map<String, Object> db = db();
        List<Map<String, Object>> t = (List<Map<String, Object>>) db.get(name);
        if (t == null) {
            t = new ArrayList<Map<String, Object>>();
            db.put(name, t);
        }
        return t;
    }

    /** First row of the table whose key equals the value (compared as text). */
    public static Map<String, Object> find(String table, String key, Object value) {
        if (value == null) {
            return null;
        }
        for (Map<String, Object> r : table(table)) {
            if (String.valueOf(value).equals(String.valueOf(r.get(key)))) {
                return r;
            }
        }
        return null;
    }

    /** A stored (uploaded or served) file by its path, e.g. "/u/avatar.jpg". */
    @SuppressWarnings("unchecked")
    public static byte[] file(String path) {
        Map<String, Object> files = (Map<String, Object>) db().get("files");
        return files == null ? null : (byte[]) files.get(path);
    }

    @SuppressWarnings("unchecked")
    static void putFile(String path, byte[] data) {
        Map<String, Object> files = (Map<String, Object>) db().get("files");
        if (files == null) {
            files = new HashMap<String, Object>();
            db().put("files", files);
        }
        files.put(path, data);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> seed() {
        String text;
        try {
            String prop = System.getProperty("apiserver.seed");
            File f = new File(prop != null ? prop : "stubs/apiserver/seed.json");
            if (f.isFile()) {
                text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            } else {
                InputStream in = Store.class.getResourceAsStream("/apiserver/seed.json");
                if (in == null) {
                    throw new IllegalStateException("apiserver: seed.json not found");
                }
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                in.close();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> db = new HashMap<String, Object>();
        db.putAll(JSON.parseObject(text));
        db.put("seq", new HashMap<String, Object>());
        // shelves: {"uid": ["isbn", ...]} -> copies
        Map<String, Object> shelves = (Map<String, Object>) db.remove("shelves");
        List<Map<String, Object>> copies = new ArrayList<Map<String, Object>>();
        db.put("copies", copies);
        for (Map.Entry<String, Object> e : shelves.entrySet()) {
            for (Object isbn : (List<Object>) e.getValue()) {
                Map<String, Object> book = null;
                for (Map<String, Object> b : (List<Map<String, Object>>) db.get("books")) {
                    if (isbn.equals(b.get("isbn"))) {
                        book = b;
                    }
                }
                copies.add(rec("id", copies.size() + 1, "uid", e.getKey(), "book_id", book.get("id"),
                        "lent", false, "time", now()));
            }
        }
        return db;
    }

    static int next(String table) {
        @SuppressWarnings("unchecked")
        Map<String, Object> seq = (Map<String, Object>) db().get("seq");
        int n = seq.containsKey(table) ? (Integer) seq.get(table) : 0;
        for (Map<String, Object> r : table(table)) {
            n = Math.max(n, integer(r.get("id")));
        }
        seq.put(table, n + 1);
        return n + 1;
    }

    static Map<String, Object> rec(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    static int integer(Object o) {
        if (o instanceof Number) {
            return ((Number) o).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static double num(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    static String money(double d) {
        return String.format(Locale.US, "%.2f", d);
    }

    static List<String> split(String s) {
        List<String> list = new ArrayList<String>();
        if (s != null) {
            for (String part : s.split(",")) {
                if (part.trim().length() > 0) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- test hooks

    /** What a paid WeChat charge does: marks the trade paid and credits the wallet. False if unknown or already paid. */
    public static boolean markTradePaid(String ownTradeId) {
        synchronized (db()) {
            Map<String, Object> t = find("trades", "trade_id", ownTradeId);
            if (t == null || !"charge".equals(t.get("kind")) || Boolean.TRUE.equals(t.get("paid"))) {
                return false;
            }
            t.put("paid", true);
            t.put("state_str", "已完成");
            Map<String, Object> u = find("users", "id", t.get("uid"));
            u.put("available", num(u.get("available")) + num(t.get("fee")));
            return true;
        }
    }

    /** A WeChat sign-in code, as the WeChat app would hand one to the app; sns/* answers for it. */
    public static String newWxCode(String openid, String nickname, String sex) {
        synchronized (db()) {
            String code = "wxcode" + next("wxcodes");
            table("wxcodes").add(rec("id", integer(code.substring(6)), "code", code, "openid", openid,
                    "unionid", "union-" + openid, "nickname", nickname, "sex", sex,
                    "headimgurl", IMG + "/head/" + openid + ".png", "access_token", "at-" + code));
            return code;
        }
    }

    // ---------------------------------------------------------------- shapes

    static Map<String, Object> user(Object id) {
        return find("users", "id", id);
    }

    static Map<String, Object> book(Object id) {
        return find("books", "id", id);
    }

    static String distance(Map<String, Object> u, double[] from) {
        double lat = num(u.get("lat"));
        double lng = num(u.get("lng"));
        if (from == null || Double.isNaN(lat) || Double.isNaN(lng)) {
            return "未知";
        }
        double d = dist(from, u);
        return d < 1000 ? Math.round(d) + "m" : String.format(Locale.US, "%.1fkm", d / 1000);
    }

    static double dist(double[] from, Map<String, Object> u) {
        double lat = num(u.get("lat"));
        double lng = num(u.get("lng"));
        if (from == null || Double.isNaN(lat) || Double.isNaN(lng)) {
            return Double.MAX_VALUE;
        }
        double r = Math.PI / 180;
        double a = Math.pow(Math.sin((lat - from[0]) * r / 2), 2)
                + Math.cos(from[0] * r) * Math.cos(lat * r) * Math.pow(Math.sin((lng - from[1]) * r / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static boolean follows(Object from, Object to) {
        for (Map<String, Object> f : table("follows")) {
            if (String.valueOf(from).equals(String.valueOf(f.get("from"))) && String.valueOf(to).equals(String.valueOf(f.get("to")))) {
                return true;
            }
        }
        return false;
    }

    static int count(String table, String key, Object value) {
        int n = 0;
        for (Map<String, Object> r : table(table)) {
            if (String.valueOf(value).equals(String.valueOf(r.get(key)))) {
                n++;
            }
        }
        return n;
    }

    static JSONObject userShort(Map<String, Object> u, Req q) {
        JSONObject o = new JSONObject(true);
        o.put("id", String.valueOf(u.get("id")));
        o.put("hx_id", u.get("hx_id"));
        o.put("username", u.get("username"));
        o.put("sex", String.valueOf(u.get("sex")));
        o.put("headpic", u.get("headpic"));
        o.put("address", u.get("address") == null ? "" : u.get("address"));
        o.put("distance", distance(u, q.from()));
        o.put("is_focus", q.me != null && follows(q.me.get("id"), u.get("id")));
        return o;
    }

    static JSONObject userDetail(Map<String, Object> u, Req q) {
        JSONObject o = userShort(u, q);
        Object id = u.get("id");
        o.put("reg_time", u.get("reg_time"));
        o.put("focus_num", count("follows", "from", id));
        o.put("fans_num", count("follows", "to", id));
        int borrowed = 0;
        for (Map<String, Object> r : table("orders")) {
            if (String.valueOf(id).equals(String.valueOf(r.get("borrower"))) && integer(r.get("state")) >= 2 && integer(r.get("state")) <= 3) {
                borrowed += ((List<?>) r.get("copies")).size();
            }
        }
        o.put("borrow_num", borrowed);
        o.put("book_num", count("copies", "uid", id));
        o.put("like_book_num", count("favs", "uid", id));
        o.put("book_sheet_num", count("sheets", "uid", id));
        return o;
    }

    static JSONObject bookBrief(Map<String, Object> b) {
        JSONObject o = new JSONObject(true);
        o.put("id", String.valueOf(b.get("id")));
        o.put("isbn", b.get("isbn"));
        o.put("image", b.get("image"));
        o.put("title", b.get("title"));
        return o;
    }

    static JSONObject bookFull(Map<String, Object> b) {
        JSONObject o = bookBrief(b);
        o.put("author", b.get("author"));
        o.put("publisher", b.get("publisher"));
        o.put("price", money(num(b.get("price"))));
        o.put("per_rent_fee", money(num(b.get("per_rent_fee"))));
        int borrowed = 0;
        for (Map<String, Object> r : table("orders")) {
            if (integer(r.get("state")) >= 2 && integer(r.get("state")) <= 3 && ((List<?>) r.get("books")).contains(b.get("id"))) {
                borrowed++;
            }
        }
        o.put("borrow_num", borrowed);
        o.put("comment_num", count("comments", "book_id", b.get("id")));
        return o;
    }

    static JSONObject storageEntry(Map<String, Object> copy, Req q) {
        boolean lent = Boolean.TRUE.equals(copy.get("lent"));
        JSONObject o = new JSONObject(true);
        o.put("status", lent ? 1 : 0);
        o.put("can_borrow", !lent);
        o.put("user", userShort(user(copy.get("uid")), q));
        return o;
    }

    static JSONObject sheet(Map<String, Object> s, Req q) {
        JSONObject o = new JSONObject(true);
        o.put("id", String.valueOf(s.get("id")));
        o.put("title", s.get("title"));
        o.put("pic", s.get("pic"));
        o.put("intro", s.get("intro"));
        o.put("create_time", s.get("create_time"));
        o.put("update_time", s.get("update_time"));
        o.put("user", userShort(user(s.get("uid")), q));
        return o;
    }

    static JSONArray bookBriefs(List<?> bookIds) {
        JSONArray a = new JSONArray();
        for (Object id : bookIds) {
            a.add(bookBrief(book(id)));
        }
        return a;
    }

    static double deposit(List<?> bookIds) {
        double d = 0;
        for (Object id : bookIds) {
            d += num(book(id).get("price"));
        }
        return d;
    }

    static double perDay(List<?> bookIds) {
        double d = 0;
        for (Object id : bookIds) {
            d += num(book(id).get("per_rent_fee"));
        }
        return d;
    }

    static JSONObject orderRecord(Map<String, Object> o, Req q) {
        boolean borrower = String.valueOf(q.me.get("id")).equals(String.valueOf(o.get("borrower")));
        JSONObject j = new JSONObject(true);
        j.put("user", userShort(user(borrower ? o.get("owner") : o.get("borrower")), q));
        j.put("books", bookBriefs((List<?>) o.get("books")));
        j.put("create_time", o.get("create_time"));
        j.put("order_id", o.get("order_id"));
        j.put("id", ((Number) o.get("id")).longValue());
        j.put("total_price", money(num(o.get("deposit"))));
        return j;
    }

    static Map<String, Object> trade(Object uid, String kind, String type, double money, String state, String objName, String objPic) {
        Map<String, Object> t = rec("id", next("trades"), "uid", uid, "kind", kind, "type_str", type,
                "money", money, "state_str", state, "create_time", now(), "obj_name", objName, "obj_pic", objPic);
        t.put("trade_id", "T" + System.currentTimeMillis() + t.get("id"));
        table("trades").add(t);
        return t;
    }

    /** {list, have_next, last_id}: last_id is the offset of the next page, 0 after the last one. */
    static JSONObject page(List<?> all, Req q) {
        int from = Math.max(0, integer(q.get("last_id")));
        int to = Math.min(all.size(), from + PAGE);
        JSONObject o = new JSONObject(true);
        o.put("list", new JSONArray(new ArrayList<Object>(all.subList(Math.min(from, to), to))));
        o.put("have_next", to < all.size());
        o.put("last_id", to < all.size() ? to : 0);
        return o;
    }

    // ---------------------------------------------------------------- requests

    /** One request: its merged params, the caller (Luid + accesskey) and the coordinates it sent. */
    static class Req {
        final Map<String, String> p;
        final Map<String, Object> me;

        Req(Map<String, String> p) {
            this.p = p;
            Map<String, Object> u = user(p.get("Luid"));
            me = u != null && p.get("accesskey") != null && p.get("accesskey").equals(u.get("accesskey")) ? u : null;
        }

        String get(String k) {
            return p.get(k);
        }

        /** The app sends its latitude as "longtitude" and its longitude as "latitude". */
        double[] from() {
            double lat = num(p.get("longtitude"));
            double lng = num(p.get("latitude"));
            if (!Double.isNaN(lat) && !Double.isNaN(lng) && (lat != 0 || lng != 0)) {
                return new double[]{lat, lng};
            }
            if (me != null && !Double.isNaN(num(me.get("lat"))) && !Double.isNaN(num(me.get("lng")))) {
                return new double[]{num(me.get("lat")), num(me.get("lng"))};
            }
            return null;
        }
    }

    static JSONObject ok(Object data) {
        JSONObject o = new JSONObject(true);
        o.put("errorCode", 0);
        o.put("errorMsg", "");
        o.put("data", data);
        return o;
    }

    static JSONObject err(int code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("errorCode", code);
        o.put("errorMsg", msg);
        o.put("data", null);
        return o;
    }

    static final String[] OPEN = {"index/homepage", "index/ad", "index/updateversion", "index/feedback", "search/search",
            "search/hotwords", "search/searchuser", "book/mybookstore", "book/mybookbycategory", "book/getbooksbyisbns",
            "book/storagelist", "book/likebooklist", "book/bookfriends", "book/borrowbooklist", "book/getallbookcategory",
            "book/booksheetlist", "book/userbooksheetlist", "book/booksheetinfo", "book/bookdetailpage",
            "book/bookbycategory", "book/borrowlist", "book/willreadlist", "book/jsscanisbn", "book/scanbookfailupload",
            "comment/getcommentlist", "user/pflogin", "user/personpage", "user/focuslist", "user/fanslist",
            "user/getusersbyhx", "cart/getcartbooknum"};

    /** Answers index.php?&c=..&a=.. with the envelope {errorCode, errorMsg, data}. */
    public static JSONObject call(String c, String a, Map<String, String> params) {
        synchronized (db()) {
            Req q = new Req(params);
            String route = (c + "/" + a).toLowerCase(Locale.US);
            if (q.me != null && q.from() != null && q.get("longtitude") != null) {
                q.me.put("lat", q.from()[0]);
                q.me.put("lng", q.from()[1]);
                if (q.get("address") != null && !"未知".equals(q.get("address"))) {
                    q.me.put("address", q.get("address"));
                }
            }
            boolean open = false;
            for (String r : OPEN) {
                open |= r.equals(route);
            }
            if (!open && q.me == null) {
                return err(2, "请先登录");
            }
            switch (route) {
                case "index/homepage": return homePage(q);
                case "index/ad": return ok(new JSONObject((Map<String, Object>) db().get("ad")));
                case "index/updateversion": return ok(new JSONObject((Map<String, Object>) db().get("version")));
                case "index/feedback": return feedback(q);
                case "index/applyforwithdraw": return withdraw(q);
                case "search/search": return search(q);
                case "search/hotwords": return ok(new JSONObject(true).fluentPut("list", db().get("hotwords")));
                case "search/searchuser": return searchUser(q);
                case "book/mybookstore": return myBookStore(q);
                case "book/mybookbycategory": return myBookByCategory(q);
                case "book/deluserbookfromstorage": return delFromStorage(q);
                case "book/addtostorage": return addToStorage(q);
                case "book/scanbookfailupload": table("scanfails").add(rec("isbn", q.get("isbn"), "time", now())); return ok(null);
                case "book/getbooksbyisbns": return getBooksByIsbns(q);
                case "book/storagelist": return storageList(q);
                case "book/willread": return willRead(q);
                case "book/likebooklist": return likeBookList(q);
                case "book/bookfriends": return bookFriends(q);
                case "book/borrowbooklist": return borrowBookList(q);
                case "book/getallbookcategory": return categories();
                case "book/booksheetlist": return sheets(q, null);
                case "book/userbooksheetlist": return sheets(q, q.get("uid"));
                case "book/booksheetinfo": return sheetInfo(q);
                case "book/createbooksheet": return createSheet(q);
                case "book/addbooktobooksheet": return addToSheet(q);
                case "book/bookdetailpage": return bookDetailPage(q);
                case "book/bookbycategory": return bookByCategory(q);
                case "book/borrowlist": return borrowList(q);
                case "book/willreadlist": return willReadList(q);
                case "book/jsscanisbn": return jsScanIsbn(q);
                case "comment/addcomment": return addComment(q);
                case "comment/getcommentlist": return commentList(q);
                case "user/pflogin": return pfLogin(q);
                case "user/mypage": return myPage(q);
                case "user/personpage": return personPage(q);
                case "user/dofocus": return doFocus(q);
                case "user/focuslist": return followList(q, "from", "to");
                case "user/fanslist": return followList(q, "to", "from");
                case "user/edituser": return editUser(q);
                case "user/getuploadtoken": return uploadToken();
                case "user/getusersbyhx": return usersByHx(q);
                case "cart/addtocart": return addToCart(q);
                case "cart/cartlist": return cartList(q);
                case "cart/delcartitem": return delCartItem(q);
                case "cart/getcartbooknum": return ok(new JSONObject(true).fluentPut("num", q.me == null ? 0 : count("cart", "uid", q.me.get("id"))));
                case "cart/orderconfirm": return orderConfirm(q);
                case "order/payaddorder": return payAddOrder(q);
                case "order/orderlist": return orderList(q);
                case "order/orderdetail": return orderDetail(q);
                case "order/cancelorder": return changeOrder(q, "cancel");
                case "order/confirmgetbook": return changeOrder(q, "get");
                case "order/confirmreturnbook": return changeOrder(q, "return");
                case "order/delorder": return changeOrder(q, "del");
                case "order/freezeorderlist": return freezeOrderList(q);
                case "trade/tradeflowlist": return tradeFlowList(q);
                case "trade/tradedetail": return tradeDetail(q);
                case "wxpay/charge": return charge(q);
                case "wxpay/getowntradestate": return tradeState(q);
                default: return err(404, "未知接口 " + c + "/" + a);
            }
        }
    }

    // ---------------------------------------------------------------- Index

    static List<Map<String, Object>> freeCopies(Req q, String categoryId) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : table("copies")) {
            boolean mine = q.me != null && String.valueOf(q.me.get("id")).equals(String.valueOf(c.get("uid")));
            Map<String, Object> b = book(c.get("book_id"));
            if (!mine && !Boolean.TRUE.equals(c.get("lent"))
                    && (categoryId == null || "-1".equals(categoryId) || categoryId.equals(String.valueOf(b.get("category_id"))))) {
                list.add(c);
            }
        }
        return list;
    }

    static void byDistance(List<Map<String, Object>> copies, final Req q) {
        final double[] from = q.from();
        Collections.sort(copies, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> x, Map<String, Object> y) {
                return Double.compare(dist(from, user(x.get("uid"))), dist(from, user(y.get("uid"))));
            }
        });
    }

    static JSONObject bookWithOwner(Map<String, Object> copy, Req q) {
        return new JSONObject(true).fluentPut("book", bookFull(book(copy.get("book_id"))))
                .fluentPut("user", userShort(user(copy.get("uid")), q));
    }

    static JSONObject homePage(Req q) {
        List<Map<String, Object>> copies = freeCopies(q, null);
        byDistance(copies, q);
        List<Object> rows = new ArrayList<Object>();
        for (Map<String, Object> c : copies) {
            rows.add(bookWithOwner(c, q));
        }
        JSONObject data = new JSONObject(true);
        data.put("nearby_info", page(rows, q));
        data.put("scroll_info", db().get("banners"));
        data.put("category", db().get("categories"));
        return ok(data);
    }

    static JSONObject feedback(Req q) {
        if (q.get("content") == null || q.get("content").trim().isEmpty()) {
            return err(1, "请输入内容");
        }
        table("feedback").add(rec("uid", q.me == null ? null : q.me.get("id"), "content", q.get("content"),
                "contact", q.get("contact"), "phone_version", q.get("phone_version"), "time", now()));
        return ok(null);
    }

    static JSONObject withdraw(Req q) {
        double m = num(q.get("money"));
        if (Double.isNaN(m) || m <= 0) {
            return err(1, "提现金额有误");
        }
        if (m > num(q.me.get("available"))) {
            return err(1, "余额不足");
        }
        q.me.put("available", num(q.me.get("available")) - m);
        table("withdraws").add(rec("uid", q.me.get("id"), "money", m, "bank_card", q.get("bank_card"),
                "bank_name", q.get("bank_name"), "real_name", q.get("real_name"), "id_card", q.get("id_card"),
                "phone", q.get("phone"), "time", now()));
        trade(q.me.get("id"), "withdraw", "提现", -m, "处理中", q.get("bank_name"), q.me.get("headpic") + "");
        return ok(null);
    }

    // ---------------------------------------------------------------- Search

    static boolean has(Object text, String word) {
        return text != null && String.valueOf(text).toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
    }

    static JSONObject search(Req q) {
        String name = q.get("name") == null ? "" : q.get("name").trim();
        List<Object> found = new ArrayList<Object>();
        for (Map<String, Object> b : table("books")) {
            if (name.length() > 0 && (has(b.get("title"), name) || has(b.get("author"), name))) {
                found.add(bookFull(b));
            }
        }
        return ok(page(found, q));
    }

    static JSONObject searchUser(Req q) {
        String name = q.get("name") == null ? "" : q.get("name").trim();
        List<Object> found = new ArrayList<Object>();
        for (Map<String, Object> u : table("users")) {
            if (name.length() > 0 && has(u.get("username"), name)) {
                found.add(userShort(u, q));
            }
        }
        return ok(page(found, q));
    }

    // ---------------------------------------------------------------- Book

    static List<Map<String, Object>> copiesOf(Object uid) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : table("copies")) {
            if (String.valueOf(uid).equals(String.valueOf(c.get("uid")))) {
                list.add(c);
            }
        }
        return list;
    }

    static String uidOrMe(Req q) {
        return q.get("uid") != null && q.get("uid").length() > 0 ? q.get("uid") : q.me == null ? null : String.valueOf(q.me.get("id"));
    }

    static JSONObject myBookStore(Req q) {
        Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
        for (Map<String, Object> c : copiesOf(uidOrMe(q))) {
            Map<String, Object> b = book(c.get("book_id"));
            String cid = String.valueOf(b.get("category_id"));
            JSONObject g = groups.get(cid);
            if (g == null) {
                Map<String, Object> cat = null;
                for (Object o : (List<?>) db().get("categories")) {
                    if (cid.equals(String.valueOf(((Map<?, ?>) o).get("id")))) {
                        cat = (Map<String, Object>) o;
                    }
                }
                g = new JSONObject(true).fluentPut("category_id", cid)
                        .fluentPut("category_name", cat == null ? "其他" : cat.get("name"))
                        .fluentPut("num", 0).fluentPut("books", new JSONArray());
                groups.put(cid, g);
            }
            g.put("num", g.getIntValue("num") + 1);
            if (g.getJSONArray("books").size() < 3) {
                g.getJSONArray("books").add(bookBrief(b));
            }
        }
        return ok(new JSONObject(true).fluentPut("list", new JSONArray(new ArrayList<Object>(groups.values()))));
    }

    static JSONObject myBookByCategory(Req q) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> c : copiesOf(uidOrMe(q))) {
            Map<String, Object> b = book(c.get("book_id"));
            if (String.valueOf(b.get("category_id")).equals(q.get("category_id"))) {
                list.add(bookBrief(b));
            }
        }
        return ok(page(list, q));
    }

    static JSONObject delFromStorage(Req q) {
        List<String> isbns = split(q.get("isbns"));
        for (Map<String, Object> c : copiesOf(q.me.get("id"))) {
            if (isbns.contains(String.valueOf(book(c.get("book_id")).get("isbn"))) && !Boolean.TRUE.equals(c.get("lent"))) {
                table("copies").remove(c);
                for (Iterator<Map<String, Object>> it = table("cart").iterator(); it.hasNext(); ) {
                    if (String.valueOf(c.get("id")).equals(String.valueOf(it.next().get("copy_id")))) {
                        it.remove();
                    }
                }
            }
        }
        return ok(null);
    }

    static JSONObject addToStorage(Req q) {
        List<String> isbns = split(q.get("isbns"));
        if (isbns.isEmpty()) {
            return err(1, "没有可上架的书");
        }
        for (String isbn : isbns) {
            Map<String, Object> b = find("books", "isbn", isbn);
            if (b == null) {
                continue;
            }
            boolean owned = false;
            for (Map<String, Object> c : copiesOf(q.me.get("id"))) {
                owned |= String.valueOf(b.get("id")).equals(String.valueOf(c.get("book_id")));
            }
            if (!owned) {
                table("copies").add(rec("id", next("copies"), "uid", q.me.get("id"), "book_id", b.get("id"), "lent", false, "time", now()));
            }
        }
        return ok(null);
    }

    static JSONObject getBooksByIsbns(Req q) {
        JSONArray list = new JSONArray();
        for (String isbn : split(q.get("isbns"))) {
            Map<String, Object> b = find("books", "isbn", isbn);
            if (b != null) {
                list.add(bookBrief(b));
            }
        }
        if (list.isEmpty()) {
            return err(1, "没有找到这些书");
        }
        return ok(new JSONObject(true).fluentPut("list", list));
    }

    /** A book by id, or by ISBN when no id matches. */
    static Map<String, Object> bookParam(String v) {
        Map<String, Object> b = book(v);
        return b != null ? b : find("books", "isbn", v);
    }

    static List<Object> storage(Map<String, Object> b, Req q) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> c : table("copies")) {
            boolean mine = q.me != null && String.valueOf(q.me.get("id")).equals(String.valueOf(c.get("uid")));
            if (!mine && String.valueOf(b.get("id")).equals(String.valueOf(c.get("book_id")))) {
                list.add(storageEntry(c, q));
            }
        }
        return list;
    }

    static JSONObject storageList(Req q) {
        Map<String, Object> b = bookParam(q.get("bookId"));
        if (b == null) {
            return err(1, "该书不存在");
        }
        return ok(page(storage(b, q), q));
    }

    static Map<String, Object> fav(Object uid, Object bookId) {
        for (Map<String, Object> f : table("favs")) {
            if (String.valueOf(uid).equals(String.valueOf(f.get("uid"))) && String.valueOf(bookId).equals(String.valueOf(f.get("book_id")))) {
                return f;
            }
        }
        return null;
    }

    static JSONObject willRead(Req q) {
        Map<String, Object> b = bookParam(q.get("bookId"));
        if (b == null) {
            return err(1, "该书不存在");
        }
        Map<String, Object> f = fav(q.me.get("id"), b.get("id"));
        if ("2".equals(q.get("flag"))) {
            table("favs").remove(f);
        } else if (f == null) {
            table("favs").add(rec("uid", q.me.get("id"), "book_id", b.get("id"), "time", now()));
        }
        return ok(null);
    }

    static JSONObject likeBookList(Req q) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> f : table("favs")) {
            if (String.valueOf(f.get("uid")).equals(uidOrMe(q))) {
                list.add(0, bookFull(book(f.get("book_id"))));
            }
        }
        return ok(page(list, q));
    }

    static JSONObject bookFriends(final Req q) {
        List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> u : table("users")) {
            if (q.me == null || !String.valueOf(q.me.get("id")).equals(String.valueOf(u.get("id")))) {
                users.add(u);
            }
        }
        final String type = q.get("type") == null ? "distance" : q.get("type");
        final double[] from = q.from();
        Collections.sort(users, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> x, Map<String, Object> y) {
                if ("hot".equals(type)) {
                    return count("follows", "to", y.get("id")) - count("follows", "to", x.get("id"));
                } else if ("book".equals(type)) {
                    return count("copies", "uid", y.get("id")) - count("copies", "uid", x.get("id"));
                } else if ("new".equals(type)) {
                    return integer(y.get("id")) - integer(x.get("id"));
                }
                return Double.compare(dist(from, x), dist(from, y));
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> u : users) {
            JSONArray books = new JSONArray();
            for (Map<String, Object> c : copiesOf(u.get("id"))) {
                if (books.size() < 4) {
                    books.add(bookBrief(book(c.get("book_id"))));
                }
            }
            list.add(new JSONObject(true).fluentPut("user", userDetail(u, q)).fluentPut("books", books));
        }
        return ok(page(list, q));
    }

    static JSONObject borrowBookList(Req q) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> o : table("orders")) {
            if (String.valueOf(o.get("borrower")).equals(uidOrMe(q)) && integer(o.get("state")) >= 2 && integer(o.get("state")) <= 3) {
                for (Object id : (List<?>) o.get("books")) {
                    list.add(0, bookBrief(book(id)));
                }
            }
        }
        return ok(page(list, q));
    }

    static JSONObject categories() {
        JSONArray a = new JSONArray();
        for (Object o : (List<?>) db().get("categories")) {
            Map<?, ?> c = (Map<?, ?>) o;
            a.add(new JSONObject(true).fluentPut("id", c.get("id")).fluentPut("name", c.get("name")).fluentPut("pic", c.get("pic")));
        }
        return ok(a);
    }

    static JSONObject sheets(Req q, String uid) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> s : table("sheets")) {
            if (uid == null || uid.equals(String.valueOf(s.get("uid")))) {
                list.add(0, sheet(s, q));
            }
        }
        return ok(page(list, q));
    }

    static JSONObject sheetInfo(Req q) {
        Map<String, Object> s = find("sheets", "id", q.get("sheet_id"));
        if (s == null) {
            return err(1, "书单不存在");
        }
        List<Object> books = new ArrayList<Object>();
        for (Object id : (List<?>) s.get("books")) {
            books.add(bookFull(book(id)));
        }
        JSONObject data = page(books, q);
        data.put("info", new JSONObject(true).fluentPut("pic", s.get("pic")).fluentPut("title", s.get("title")).fluentPut("intro", s.get("intro")));
        data.put("user", userShort(user(s.get("uid")), q));
        return ok(data);
    }

    static List<Object> bookIds(String isbns) {
        List<Object> ids = new ArrayList<Object>();
        for (String isbn : split(isbns)) {
            Map<String, Object> b = find("books", "isbn", isbn);
            if (b != null && !ids.contains(b.get("id"))) {
                ids.add(b.get("id"));
            }
        }
        return ids;
    }

    static JSONObject createSheet(Req q) {
        if (q.get("title") == null || q.get("title").trim().isEmpty()) {
            return err(1, "请输入书单标题");
        }
        table("sheets").add(rec("id", next("sheets"), "uid", q.me.get("id"), "title", q.get("title"), "intro",
                q.get("intro"), "pic", q.get("pic"), "books", bookIds(q.get("isbns")), "create_time", now(), "update_time", now()));
        return ok(null);
    }

    @SuppressWarnings("unchecked")
    static JSONObject addToSheet(Req q) {
        Map<String, Object> s = find("sheets", "id", q.get("sheet_id"));
        if (s == null || !String.valueOf(s.get("uid")).equals(String.valueOf(q.me.get("id")))) {
            return err(1, "书单不存在");
        }
        List<Object> books = (List<Object>) s.get("books");
        for (Object id : bookIds(q.get("isbns"))) {
            if (!books.contains(id)) {
                books.add(id);
            }
        }
        s.put("update_time", now());
        return ok(null);
    }

    static JSONObject bookDetailPage(Req q) {
        Map<String, Object> b = bookParam(q.get("bookId"));
        if (b == null) {
            return err(1, "该书不存在");
        }
        JSONObject full = bookFull(b);
        full.put("summary", b.get("summary"));
        full.put("pubdata", b.get("pubdata"));
        full.put("will_read_num", count("favs", "book_id", b.get("id")));
        full.put("is_will_read", q.me != null && fav(q.me.get("id"), b.get("id")) != null);
        return ok(new JSONObject(true).fluentPut("book", full).fluentPut("inventory", new JSONArray(storage(b, q))));
    }

    static JSONObject bookByCategory(Req q) {
        String cid = q.get("category_id");
        List<Map<String, Object>> copies = freeCopies(q, cid);
        if ("hot".equals(q.get("type"))) {
            Collections.sort(copies, new Comparator<Map<String, Object>>() {
                public int compare(Map<String, Object> x, Map<String, Object> y) {
                    return bookFull(book(y.get("book_id"))).getIntValue("borrow_num") - bookFull(book(x.get("book_id"))).getIntValue("borrow_num");
                }
            });
        } else if ("new".equals(q.get("type"))) {
            Collections.reverse(copies);
        } else {
            byDistance(copies, q);
        }
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> c : copies) {
            // a book row (BookFull keys) that also carries {book, user} for the nearby list
            JSONObject row = bookFull(book(c.get("book_id")));
            row.putAll(bookWithOwner(c, q));
            list.add(row);
        }
        return ok(page(list, q));
    }

    static JSONObject borrowList(Req q) {
        Map<String, Object> b = bookParam(q.get("bookId"));
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> o : table("orders")) {
            if (b != null && integer(o.get("state")) >= 2 && integer(o.get("state")) <= 3 && ((List<?>) o.get("books")).contains(b.get("id"))) {
                list.add(0, new JSONObject(true).fluentPut("borrow_time", o.get("start_rent_time")).fluentPut("user", userShort(user(o.get("borrower")), q)));
            }
        }
        return ok(page(list, q));
    }

    static JSONObject willReadList(Req q) {
        Map<String, Object> b = bookParam(q.get("bookId"));
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> f : table("favs")) {
            if (b != null && String.valueOf(b.get("id")).equals(String.valueOf(f.get("book_id")))) {
                list.add(0, new JSONObject(true).fluentPut("will_read_time", f.get("time")).fluentPut("user", userShort(user(f.get("uid")), q)));
            }
        }
        return ok(page(list, q));
    }

    static JSONObject jsScanIsbn(Req q) {
        Map<String, Object> b = find("books", "isbn", q.get("isbn"));
        if (b == null) {
            return err(1, "没有找到这本书");
        }
        return ok(new JSONObject(true).fluentPut("book", bookFull(b)));
    }

    // ---------------------------------------------------------------- Comment

    static JSONObject addComment(Req q) {
        Map<String, Object> b = bookParam(q.get("mid"));
        if (b == null) {
            return err(1, "该书不存在");
        }
        if (q.get("content") == null || q.get("content").trim().isEmpty()) {
            return err(1, "请输入评论内容");
        }
        table("comments").add(rec("id", next("comments"), "uid", q.me.get("id"), "book_id", b.get("id"),
                "content", q.get("content"), "create_time", now()));
        return ok(null);
    }

    static JSONObject commentList(Req q) {
        Map<String, Object> b = bookParam(q.get("mid") != null ? q.get("mid") : q.get("bookId"));
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> c : table("comments")) {
            if (b != null && String.valueOf(b.get("id")).equals(String.valueOf(c.get("book_id")))) {
                list.add(0, new JSONObject(true).fluentPut("id", String.valueOf(c.get("id"))).fluentPut("content", c.get("content"))
                        .fluentPut("create_time", c.get("create_time")).fluentPut("from_user", userShort(user(c.get("uid")), q)));
            }
        }
        return ok(page(list, q));
    }

    // ---------------------------------------------------------------- User

    static JSONObject pfLogin(Req q) {
        String type = q.get("pf_type");
        String pfId = q.get("pf_id");
        if (type == null || pfId == null || pfId.isEmpty() || "null".equals(pfId)) {
            return err(1, "登录信息不完整");
        }
        Map<String, Object> u = null;
        for (Map<String, Object> r : table("users")) {
            if (type.equals(String.valueOf(r.get("pf_type"))) && pfId.equals(String.valueOf(r.get("pf_id")))) {
                u = r;
            }
        }
        if (u == null) {
            int id = next("users");
            String head = q.get("pf_headpic");
            u = rec("id", id, "username", q.get("pf_username") == null ? "书友" + id : q.get("pf_username"),
                    "headpic", head == null || !head.startsWith("http") ? IMG + "/head/" + id + ".png" : head,
                    "sex", "1".equals(q.get("pf_sex")) ? "1" : "0", "hx_id", "sb" + id, "hx_pwd", "sb" + id,
                    "accesskey", UUID.randomUUID().toString().replace("-", ""), "pf_type", type, "pf_id", pfId,
                    "unionid", q.get("pf_unionid"), "address", q.get("address") == null || "未知".equals(q.get("address")) ? "" : q.get("address"),
                    "reg_time", now().substring(0, 10), "available", 0.0, "freeze", 0.0);
            double lat = num(q.get("longtitude"));
            double lng = num(q.get("latitude"));
            if (!Double.isNaN(lat) && !Double.isNaN(lng) && (lat != 0 || lng != 0)) {
                u.put("lat", lat);
                u.put("lng", lng);
            }
            table("users").add(u);
        }
        JSONObject o = new JSONObject(true);
        for (String k : new String[]{"id", "username", "headpic", "hx_id", "hx_pwd", "sex", "address", "reg_time", "accesskey"}) {
            o.put(k, u.get(k) == null ? "" : String.valueOf(u.get(k)));
        }
        return ok(new JSONObject(true).fluentPut("user", o));
    }

    static JSONObject myPage(Req q) {
        Map<String, Object> u = user(uidOrMe(q));
        if (u == null) {
            return err(1, "用户不存在");
        }
        JSONObject data = new JSONObject(true);
        data.put("cart_num", String.valueOf(count("cart", "uid", q.me.get("id"))));
        data.put("user", userDetail(u, q));
        data.put("wallet", new JSONObject(true).fluentPut("freeze", money(num(q.me.get("freeze"))))
                .fluentPut("available", money(num(q.me.get("available")))));
        return ok(data);
    }

    static JSONObject personPage(Req q) {
        Map<String, Object> u = user(uidOrMe(q));
        if (u == null) {
            return err(1, "用户不存在");
        }
        List<Object> his = new ArrayList<Object>();
        for (Map<String, Object> c : copiesOf(u.get("id"))) {
            his.add(c.get("book_id"));
        }
        List<Object> both = new ArrayList<Object>();
        List<Object> visit = new ArrayList<Object>();
        if (q.me != null) {
            for (Map<String, Object> c : copiesOf(q.me.get("id"))) {
                if (his.contains(c.get("book_id"))) {
                    both.add(c.get("book_id"));
                }
            }
            // books the viewer has borrowed from this user
            for (Map<String, Object> o : table("orders")) {
                if (String.valueOf(o.get("borrower")).equals(String.valueOf(q.me.get("id")))
                        && String.valueOf(o.get("owner")).equals(String.valueOf(u.get("id"))) && integer(o.get("state")) >= 2) {
                    for (Object id : (List<?>) o.get("books")) {
                        if (!visit.contains(id)) {
                            visit.add(id);
                        }
                    }
                }
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("user", userDetail(u, q));
        data.put("total_book", new JSONObject(true).fluentPut("count", his.size()).fluentPut("list", bookBriefs(his)));
        data.put("both_book", new JSONObject(true).fluentPut("list", bookBriefs(both)));
        data.put("visit_book", new JSONObject(true).fluentPut("list", bookBriefs(visit)));
        return ok(data);
    }

    /**
     * The backend's link to the chat service: sends a command message with these attributes to the hx id "to",
     * through the chat of the class loader that called ApiServer.start() last (each Robolectric sandbox has its
     * own), when the app has started it in this process.
     */
    static final Consumer<Map<String, String>> CHAT = new Consumer<Map<String, String>>() {
        public void accept(Map<String, String> attributes) {
            if (EMClient.getInstance().getContext() == null) {
                return;
            }
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
            message.addBody(new EMCmdMessageBody("notice"));
            message.setTo(attributes.remove("to"));
            for (Map.Entry<String, String> a : attributes.entrySet()) {
                message.setAttribute(a.getKey(), a.getValue());
            }
            EMClient.getInstance().chatManager().sendMessage(message, "admin");
        }
    };

    @SuppressWarnings("unchecked")
    static JSONObject doFocus(Req q) {
        Map<String, Object> u = user(q.get("uid"));
        if (u == null || u == q.me) {
            return err(1, "不能关注该用户");
        }
        boolean on = follows(q.me.get("id"), u.get("id"));
        if ("2".equals(q.get("type"))) {
            for (Iterator<Map<String, Object>> it = table("follows").iterator(); it.hasNext(); ) {
                Map<String, Object> f = it.next();
                if (String.valueOf(f.get("from")).equals(String.valueOf(q.me.get("id"))) && String.valueOf(f.get("to")).equals(String.valueOf(u.get("id")))) {
                    it.remove();
                }
            }
        } else if (!on) {
            table("follows").add(rec("from", q.me.get("id"), "to", u.get("id"), "time", now()));
            // the followed user's notice (我的通知)
            Map<String, String> notice = new LinkedHashMap<String, String>();
            notice.put("cmd_type", "1");
            notice.put("id", String.valueOf(q.me.get("id")));
            notice.put("name", String.valueOf(q.me.get("username")));
            notice.put("info", "关注了你");
            notice.put("image", Objects.toString(q.me.get("headpic"), ""));
            notice.put("to", String.valueOf(u.get("hx_id")));
            ((Consumer<Map<String, String>>) System.getProperties().get("apiserver.chat")).accept(notice);
        }
        return ok(null);
    }

    static JSONObject followList(Req q, String side, String other) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> f : table("follows")) {
            if (String.valueOf(f.get(side)).equals(uidOrMe(q))) {
                list.add(0, userShort(user(f.get(other)), q));
            }
        }
        return ok(page(list, q));
    }

    static JSONObject editUser(Req q) {
        if (q.get("username") != null && !q.get("username").trim().isEmpty()) {
            q.me.put("username", q.get("username"));
        }
        if ("0".equals(q.get("sex")) || "1".equals(q.get("sex"))) {
            q.me.put("sex", q.get("sex"));
        }
        if (q.get("headpic") != null && q.get("headpic").startsWith("http")) {
            q.me.put("headpic", q.get("headpic"));
        }
        return ok(null);
    }

    static JSONObject uploadToken() {
        String policy = "{\"scope\":\"sharebook\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        // A Qiniu upload token is AccessKey:encodedSign:encodedPutPolicy, where encodedSign is an
        // HMAC-SHA1 of the encoded policy made with the secret key; here the middle part is a
        // random string, so nothing can verify it, and the upload handler never checks it.
        String token = "apiserverAK:" + UUID.randomUUID().toString().replace("-", "") + ":"
                + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
        return ok(new JSONObject(true).fluentPut("token", token).fluentPut("pre_url", IMG + "/u"));
    }

    static JSONObject usersByHx(Req q) {
        String ids = q.get("hx_ids") != null ? q.get("hx_ids") : q.get("hx_id");
        JSONArray list = new JSONArray();
        for (String hx : split(ids)) {
            Map<String, Object> u = find("users", "hx_id", hx);
            if (u != null) {
                list.add(userShort(u, q));
            }
        }
        return ok(new JSONObject(true).fluentPut("list", list));
    }

    // ---------------------------------------------------------------- Cart

    static JSONObject cartBook(Map<String, Object> item) {
        Map<String, Object> b = book(find("copies", "id", item.get("copy_id")).get("book_id"));
        JSONObject o = bookBrief(b);
        o.put("per_rent_fee", money(num(b.get("per_rent_fee"))));
        o.put("price", money(num(b.get("price"))));
        o.put("cart_id", String.valueOf(item.get("id")));
        return o;
    }

    static JSONObject addToCart(Req q) {
        Map<String, Object> b = find("books", "isbn", q.get("isbn"));
        if (b == null) {
            b = book(q.get("isbn"));
        }
        if (b == null) {
            return err(1, "该书不存在");
        }
        if (String.valueOf(q.me.get("id")).equals(q.get("uid"))) {
            return err(1, "不能借阅自己的书");
        }
        Map<String, Object> copy = null;
        for (Map<String, Object> c : copiesOf(q.get("uid"))) {
            if (String.valueOf(b.get("id")).equals(String.valueOf(c.get("book_id")))) {
                copy = c;
            }
        }
        if (copy == null || Boolean.TRUE.equals(copy.get("lent"))) {
            return err(1, "该书已被借出");
        }
        for (Map<String, Object> i : table("cart")) {
            if (String.valueOf(q.me.get("id")).equals(String.valueOf(i.get("uid"))) && copy.get("id").equals(i.get("copy_id"))) {
                return err(1, "已经在借阅车里了");
            }
        }
        table("cart").add(rec("id", next("cart"), "uid", q.me.get("id"), "copy_id", copy.get("id"), "time", now()));
        return ok(null);
    }

    static JSONObject cartList(Req q) {
        Map<String, JSONObject> groups = new LinkedHashMap<String, JSONObject>();
        for (Map<String, Object> i : table("cart")) {
            if (!String.valueOf(q.me.get("id")).equals(String.valueOf(i.get("uid")))) {
                continue;
            }
            Map<String, Object> copy = find("copies", "id", i.get("copy_id"));
            String owner = String.valueOf(copy.get("uid"));
            JSONObject g = groups.get(owner);
            if (g == null) {
                g = new JSONObject(true).fluentPut("user", userShort(user(owner), q))
                        .fluentPut("avaliable_list", new JSONArray()).fluentPut("not_list", new JSONArray());
                groups.put(owner, g);
            }
            g.getJSONArray(Boolean.TRUE.equals(copy.get("lent")) ? "not_list" : "avaliable_list").add(cartBook(i));
        }
        return ok(new JSONObject(true).fluentPut("list", new JSONArray(new ArrayList<Object>(groups.values()))));
    }

    static JSONObject delCartItem(Req q) {
        List<String> items = split(q.get("items"));
        for (Iterator<Map<String, Object>> it = table("cart").iterator(); it.hasNext(); ) {
            Map<String, Object> i = it.next();
            if (String.valueOf(q.me.get("id")).equals(String.valueOf(i.get("uid"))) && items.contains(String.valueOf(i.get("id")))) {
                it.remove();
            }
        }
        return ok(null);
    }

    /** The caller's cart items named in items, that can still be borrowed, grouped by owner id. */
    static Map<String, List<Map<String, Object>>> groupItems(Req q) {
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<String, List<Map<String, Object>>>();
        for (String id : split(q.get("items"))) {
            Map<String, Object> i = find("cart", "id", id);
            if (i == null || !String.valueOf(q.me.get("id")).equals(String.valueOf(i.get("uid")))) {
                continue;
            }
            Map<String, Object> copy = find("copies", "id", i.get("copy_id"));
            if (Boolean.TRUE.equals(copy.get("lent"))) {
                continue;
            }
            String owner = String.valueOf(copy.get("uid"));
            if (!groups.containsKey(owner)) {
                groups.put(owner, new ArrayList<Map<String, Object>>());
            }
            groups.get(owner).add(i);
        }
        return groups;
    }

    static List<Object> booksOfItems(List<Map<String, Object>> items) {
        List<Object> ids = new ArrayList<Object>();
        for (Map<String, Object> i : items) {
            ids.add(find("copies", "id", i.get("copy_id")).get("book_id"));
        }
        return ids;
    }

    static JSONObject orderConfirm(Req q) {
        Map<String, List<Map<String, Object>>> groups = groupItems(q);
        if (groups.isEmpty()) {
            return err(1, "请选择你喜欢的书");
        }
        JSONArray list = new JSONArray();
        double total = 0;
        for (Map.Entry<String, List<Map<String, Object>>> e : groups.entrySet()) {
            List<Object> ids = booksOfItems(e.getValue());
            total += deposit(ids);
            list.add(new JSONObject(true).fluentPut("user", userDetail(user(e.getKey()), q)).fluentPut("books", bookBriefs(ids)));
        }
        return ok(new JSONObject(true).fluentPut("list", list).fluentPut("balance", money(num(q.me.get("available"))))
                .fluentPut("total_price", money(total)));
    }

    static JSONObject payAddOrder(Req q) {
        Map<String, List<Map<String, Object>>> groups = groupItems(q);
        if (groups.isEmpty()) {
            return err(1, "请选择你喜欢的书");
        }
        double total = 0;
        for (List<Map<String, Object>> items : groups.values()) {
            total += deposit(booksOfItems(items));
        }
        if (total > num(q.me.get("available"))) {
            return err(1, "余额不足，请充值");
        }
        JSONArray list = new JSONArray();
        for (Map.Entry<String, List<Map<String, Object>>> e : groups.entrySet()) {
            List<Object> ids = booksOfItems(e.getValue());
            List<Object> copies = new ArrayList<Object>();
            for (Map<String, Object> i : e.getValue()) {
                Map<String, Object> copy = find("copies", "id", i.get("copy_id"));
                copy.put("lent", true);
                copies.add(copy.get("id"));
                table("cart").remove(i);
            }
            double d = deposit(ids);
            int id = next("orders");
            Map<String, Object> o = rec("id", (long) id, "order_id", "SB" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + (100000 + id),
                    "borrower", q.me.get("id"), "owner", e.getKey(), "copies", copies, "books", ids, "state", 1,
                    "create_time", now(), "deposit", d, "perday", perDay(ids), "hidden", new ArrayList<Object>());
            table("orders").add(o);
            q.me.put("available", num(q.me.get("available")) - d);
            q.me.put("freeze", num(q.me.get("freeze")) + d);
            Map<String, Object> first = book(ids.get(0));
            trade(q.me.get("id"), "deposit", "押金", -d, "已冻结", String.valueOf(first.get("title")), String.valueOf(first.get("image")));
            list.add(new JSONObject(true).fluentPut("order", new JSONObject(true).fluentPut("order_id", o.get("order_id"))
                    .fluentPut("create_time", o.get("create_time")).fluentPut("id", (long) id))
                    .fluentPut("user", userShort(user(e.getKey()), q)));
        }
        return ok(new JSONObject(true).fluentPut("list", list));
    }

    // ---------------------------------------------------------------- Order

    static Map<String, Object> order(String v) {
        Map<String, Object> o = find("orders", "order_id", v);
        return o != null ? o : find("orders", "id", v);
    }

    static boolean party(Map<String, Object> o, Req q, String side) {
        return String.valueOf(q.me.get("id")).equals(String.valueOf(o.get(side)));
    }

    @SuppressWarnings("unchecked")
    static JSONObject orderList(Req q) {
        String side = "out".equals(q.get("borrow_type")) || "1".equals(q.get("borrow_type")) ? "owner" : "borrower";
        int state = integer(q.get("order_type"));
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> o : table("orders")) {
            if (party(o, q, side) && integer(o.get("state")) == state && !((List<Object>) o.get("hidden")).contains(q.me.get("id"))) {
                list.add(0, orderRecord(o, q));
            }
        }
        return ok(page(list, q));
    }

    static int rentDays(Map<String, Object> o) {
        if (o.get("start_ms") == null) {
            return 0;
        }
        long end = o.get("end_ms") == null ? System.currentTimeMillis() : ((Number) o.get("end_ms")).longValue();
        long ms = end - ((Number) o.get("start_ms")).longValue();
        return (int) Math.max(1, (ms + 86399999L) / 86400000L);
    }

    /** Rent: the daily fee for every day (at least one), plus 1 yuan a day past the 20-day loan period. */
    static double rent(Map<String, Object> o) {
        int days = rentDays(o);
        return days == 0 ? 0 : Math.min(num(o.get("deposit")), days * num(o.get("perday")) + Math.max(0, days - 20));
    }

    static JSONObject orderDetail(Req q) {
        Map<String, Object> o = order(q.get("order_id"));
        if (o == null || !(party(o, q, "owner") || party(o, q, "borrower"))) {
            return err(1, "订单不存在");
        }
        List<?> books = (List<?>) o.get("books");
        JSONObject d = new JSONObject(true);
        d.put("order_id", o.get("order_id"));
        d.put("create_time", o.get("create_time"));
        d.put("user", userShort(user(party(o, q, "borrower") ? o.get("owner") : o.get("borrower")), q));
        d.put("books", bookBriefs(books));
        d.put("total_book", String.valueOf(books.size()));
        d.put("total_price", money(num(o.get("deposit"))));
        d.put("perday_rent", money(num(o.get("perday"))));
        d.put("start_rent_time", o.get("start_rent_time") == null ? "" : o.get("start_rent_time"));
        d.put("end_rent_time", o.get("end_rent_time") == null ? "" : o.get("end_rent_time"));
        d.put("rent_day_num", String.valueOf(rentDays(o)));
        d.put("total_rent", money(rent(o)));
        return ok(d);
    }

    static void freeCopies(Map<String, Object> o) {
        for (Object id : (List<?>) o.get("copies")) {
            Map<String, Object> c = find("copies", "id", id);
            if (c != null) {
                c.put("lent", false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static JSONObject changeOrder(Req q, String what) {
        Map<String, Object> o = order(q.get("order_id"));
        if (o == null || !(party(o, q, "owner") || party(o, q, "borrower"))) {
            return err(1, "订单不存在");
        }
        int state = integer(o.get("state"));
        Map<String, Object> borrower = user(o.get("borrower"));
        Map<String, Object> owner = user(o.get("owner"));
        double d = num(o.get("deposit"));
        Map<String, Object> first = book(((List<?>) o.get("books")).get(0));
        String name = String.valueOf(first.get("title"));
        String pic = String.valueOf(first.get("image"));
        if ("cancel".equals(what)) {
            if (state != 1) {
                return err(1, "订单状态已改变");
            }
            o.put("state", 4);
            borrower.put("freeze", num(borrower.get("freeze")) - d);
            borrower.put("available", num(borrower.get("available")) + d);
            trade(borrower.get("id"), "refund", "退还押金", d, "已完成", name, pic);
            freeCopies(o);
        } else if ("get".equals(what)) {
            if (state != 1 || !party(o, q, "borrower")) {
                return err(1, "订单状态已改变");
            }
            o.put("state", 2);
            o.put("start_ms", System.currentTimeMillis());
            o.put("start_rent_time", now());
        } else if ("return".equals(what)) {
            if (state != 2 || !party(o, q, "owner")) {
                return err(1, "订单状态已改变");
            }
            o.put("end_ms", System.currentTimeMillis());
            o.put("end_rent_time", now());
            double r = rent(o);
            o.put("state", 3);
            o.put("rent", r);
            borrower.put("freeze", num(borrower.get("freeze")) - d);
            borrower.put("available", num(borrower.get("available")) + d - r);
            owner.put("available", num(owner.get("available")) + r);
            trade(borrower.get("id"), "refund", "退还押金", d - r, "已完成", name, pic);
            trade(borrower.get("id"), "rent", "支付租金", -r, "已完成", name, pic);
            trade(owner.get("id"), "rent", "租金收入", r, "已完成", name, pic);
            freeCopies(o);
        } else {
            if (state != 3 && state != 4) {
                return err(1, "订单进行中，不能删除");
            }
            ((List<Object>) o.get("hidden")).add(q.me.get("id"));
        }
        return ok(null);
    }

    static JSONObject freezeOrderList(Req q) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> o : table("orders")) {
            if (party(o, q, "borrower") && (integer(o.get("state")) == 1 || integer(o.get("state")) == 2)) {
                list.add(0, orderRecord(o, q));
            }
        }
        return ok(page(list, q));
    }

    // ---------------------------------------------------------------- Trade and WxPay

    static JSONObject tradeFlowList(Req q) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> t : table("trades")) {
            if (party(t, q, "uid")) {
                double m = num(t.get("money"));
                list.add(0, new JSONObject(true)
                        .fluentPut("trade", new JSONObject(true).fluentPut("create_time", t.get("create_time"))
                                .fluentPut("trade_id", t.get("trade_id")).fluentPut("money", (m > 0 ? "+" : "") + money(m))
                                .fluentPut("trade_state_str", t.get("state_str")))
                        .fluentPut("obj", new JSONObject(true).fluentPut("pic", t.get("obj_pic")).fluentPut("name", t.get("obj_name"))));
            }
        }
        JSONObject data = page(list, q);
        data.put("wallet", new JSONObject(true).fluentPut("available", money(num(q.me.get("available"))))
                .fluentPut("freeze", money(num(q.me.get("freeze")))));
        return ok(data);
    }

    static JSONObject tradeDetail(Req q) {
        Map<String, Object> t = find("trades", "trade_id", q.get("trade_id"));
        if (t == null || !party(t, q, "uid")) {
            return err(1, "交易不存在");
        }
        double m = num(t.get("money"));
        return ok(new JSONObject(true)
                .fluentPut("trade", new JSONObject(true).fluentPut("trade_id", t.get("trade_id")).fluentPut("money", (m > 0 ? "+" : "") + money(m))
                        .fluentPut("create_time", t.get("create_time")).fluentPut("trade_type_str", t.get("type_str"))
                        .fluentPut("trade_state_str", t.get("state_str")))
                .fluentPut("obj", new JSONObject(true).fluentPut("name", t.get("obj_name")).fluentPut("pic", t.get("obj_pic"))));
    }

    static JSONObject charge(Req q) {
        double fee = num(q.get("fee"));
        if (Double.isNaN(fee) || fee <= 0) {
            return err(1, "充值金额有误");
        }
        Map<String, Object> t = trade(q.me.get("id"), "charge", "充值", fee, "待支付", "微信充值", IMG + "/wxpay.png");
        t.put("fee", fee);
        t.put("paid", false);
        String nonce = UUID.randomUUID().toString().replace("-", "");
        // In WeChat Pay, WeChat issues the prepayid and the sign is computed over these fields
        // with the merchant key; here prepayid and sign are both cut from one random nonce and
        // partnerid is fixed, so they are not a real signed payment request.
        return ok(new JSONObject(true).fluentPut("own_trade_id", t.get("trade_id")).fluentPut("partnerid", "1900000109")
                .fluentPut("prepayid", "wx" + nonce.substring(0, 16)).fluentPut("noncestr", nonce)
                .fluentPut("timestamp", String.valueOf(System.currentTimeMillis() / 1000))
                .fluentPut("sign", nonce.substring(16).toUpperCase(Locale.US)));
    }

    static JSONObject tradeState(Req q) {
        Map<String, Object> t = find("trades", "trade_id", q.get("own_trade_id"));
        if (t == null || !party(t, q, "uid") || !"charge".equals(t.get("kind"))) {
            return err(1, "交易不存在");
        }
        if (!Boolean.TRUE.equals(t.get("paid"))) {
            return err(3, "支付未完成");
        }
        return ok(null);
    }

    // ---------------------------------------------------------------- WeChat sign-in (api.weixin.qq.com)

    static JSONObject wx(String path, Map<String, String> p) {
        synchronized (db()) {
            // WeChat's oauth2/access_token also needs appid, secret and grant_type; this code
            // reads only code, or only access_token for userinfo, and ignores the other
            // parameters.
            Map<String, Object> c = path.endsWith("/access_token") ? find("wxcodes", "code", p.get("code"))
                    : find("wxcodes", "access_token", p.get("access_token"));
            if (c == null) {
                // WeChat answers an invalid code with this errcode; here an unknown access_token
                // on sns/userinfo gets the same answer.
                return new JSONObject(true).fluentPut("errcode", 40029).fluentPut("errmsg", "invalid code");
            }
            if (path.endsWith("/access_token")) {
                // A WeChat code works only once and expires after a few minutes, and the real
                // answer also carries a refresh_token; here the code stays valid in wxcodes for
                // any number of exchanges, and no refresh_token is sent.
                return new JSONObject(true).fluentPut("access_token", c.get("access_token")).fluentPut("expires_in", 7200)
                        .fluentPut("openid", c.get("openid")).fluentPut("scope", "snsapi_userinfo").fluentPut("unionid", c.get("unionid"));
            }
            // WeChat's sns/userinfo also returns province, city, country and privilege; only these
            // fields are sent here, and the openid the request carries is never compared with the
            // stored one.
            return new JSONObject(true).fluentPut("openid", c.get("openid")).fluentPut("nickname", c.get("nickname"))
                    .fluentPut("sex", c.get("sex")).fluentPut("headimgurl", c.get("headimgurl")).fluentPut("unionid", c.get("unionid"));
        }
    }
}
