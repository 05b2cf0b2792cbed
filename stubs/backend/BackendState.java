/*
 * Backend replacement, state and endpoints: the in-memory state of the app's backend (loaded from
 * stubs/backend/seed.json and the files under stubs/backend/files/) and the logic of every
 * <module>api.i method, the shop stand-in's goods list and the WiFi portal's getAccountInfo.
 * Every answer is computed from this state.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

final class BackendState {

    /** Key LoginActivity passes to utils.SecretUtil.decryptMode for thirdPartyLogin's password. */
    private static final String THIRD_PARTY_KEY = "DECRYPT_KEY_PLACEHOLDER";
    private static final String SURVEY_1 = "旅行习惯调查";
    private static final String SURVEY_2 = "出国旅行的计划";
    private static final String SHOP_BASE = "http://shop.example/yms/";

    // ------------------------------------------------------------------ entities

    static class City { String cityCode, cityName, countryCode, countryName; }
    static class HotCity { String cCode, cName, description, imgPath; }
    static class Category { String category, categoryCode, categoryName, imgPath; }
    static class Serve { String attributeName, serveName; }
    static class Img { String photoPath, userType; transient String account; }
    static class Evaluation { String account, title, content, level, createTime, nickName, userCode, headerImg; }
    static class ScoreRule { String scoreRuleCode, description, scoreNum, receiveLimit, scoreType, appShow; }
    static class Goods { String title; double price; String originPrice, pic, page; }
    static class Follow { String from, to; }

    static class Merchant {
        int id;
        String name, firstCategoryCode, firstCategoryName, secondCategoryCode, secondCategoryName, cityCode,
                address, tel, description, localName, localAddress, price, starLevel, coverPic, createTime;
        double lat, lng;
        List<Serve> merchantServeList = new ArrayList<>();
        List<Img> merchantImgList = new ArrayList<>();
        List<Evaluation> merchantEvaluateList = new ArrayList<>();
        Set<String> favs = new LinkedHashSet<>();
    }

    static class User {
        int userId;
        String account, password, userCode, nickName, realName, headImg, sex, age, nowCity, nowCityCode,
                sourceRegType, openid;
        int scoreNum;
        /** qId ("1" travel habits, "2" plans abroad) to the chosen item. */
        Map<String, String> questions = new TreeMap<>();
    }

    static class Item {
        int id;
        String content, createTime, noteTime, mediaUrl, coverPic;
        int cType, status, imageWidth, imageHeight;
        double lat, lng;
        boolean travelNoteCover;
        Set<String> praises = new LinkedHashSet<>();
    }

    static class Note {
        int id;
        String account, title, travelCity, travelCityCode, travelSite, travelLine, travelDays, perCost,
                travelStartTime, travelStopTime, createTime, coverPic, isRanking;
        int status, viewTotal, shareTotal;
        List<Item> items = new ArrayList<>();
        List<Evaluation> comments = new ArrayList<>();
        Set<String> favs = new LinkedHashSet<>();
        Set<String> praises = new LinkedHashSet<>();
    }

    static class Message {
        int id, msgType, travelNoteId, status;
        String description, createTime;
        User from, to;
        boolean delivered;
    }

    static class Seed {
        List<City> cities;
        List<HotCity> hotCities;
        List<Category> categories;
        List<Merchant> merchants;
        List<ScoreRule> scoreRules;
        List<Goods> goods;
        List<User> users;
        List<Note> notes;
        List<Follow> follows;
    }

    /** One answer: MsgCode, MsgText, MsgData. */
    static final class Reply {
        final String code, text;
        final JsonElement data;

        Reply(String code, String text, JsonElement data) {
            this.code = code;
            this.text = text;
            this.data = data == null ? JsonNull.INSTANCE : data;
        }
    }

    /** A request's fields: text (query and body merged, decoded) and file parts in arrival order. */
    static final class Params {
        final Map<String, String> text = new HashMap<>();
        final List<Part> files = new ArrayList<>();

        /** Absent, empty and the text "null" all read as "". */
        String get(String key) {
            String v = text.get(key);
            return v == null || v.equals("null") ? "" : v;
        }

        boolean has(String key) {
            return text.containsKey(key);
        }

        int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
    }

    static final class Part {
        final String name, filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }
    }

    // ------------------------------------------------------------------ state

    private final Gson gson = new Gson();
    private final File dir;
    private final SecureRandom random = new SecureRandom();

    private Seed seed;
    private List<User> users;
    private List<Note> notes;
    private List<Merchant> merchants;
    private List<Follow> follows;
    private final List<Message> messages = new ArrayList<>();
    private final Map<String, String> resetCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextUserId, nextNoteId, nextItemId, nextMessageId, nextUpload;

    BackendState(File dir) throws IOException {
        this.dir = dir;
        reset();
    }

    /** Back to the seed: reloads seed.json and the seed files. */
    synchronized void reset() throws IOException {
        try (Reader r = Files.newBufferedReader(new File(dir, "seed.json").toPath(), StandardCharsets.UTF_8)) {
            seed = gson.fromJson(r, Seed.class);
        }
        users = new ArrayList<>(seed.users);
        notes = new ArrayList<>(seed.notes);
        merchants = new ArrayList<>(seed.merchants);
        follows = new ArrayList<>(seed.follows);
        messages.clear();
        resetCodes.clear();
        files.clear();
        Path root = new File(dir, "files").toPath();
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                for (Path f : walk.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    files.put(root.relativize(f).toString().replace(File.separatorChar, '/'), Files.readAllBytes(f));
                }
            }
        }
        nextUserId = users.stream().mapToInt(u -> u.userId).max().orElse(0) + 1;
        nextNoteId = notes.stream().mapToInt(n -> n.id).max().orElse(0) + 1;
        nextItemId = notes.stream().flatMap(n -> n.items.stream()).mapToInt(i -> i.id).max().orElse(0) + 1;
        nextMessageId = 1;
        nextUpload = 1;
    }

    private static final Pattern NOTE_PAGE = Pattern.compile("travelnote/(\\d+)\\.html");

    synchronized byte[] file(String path) {
        Matcher page = NOTE_PAGE.matcher(path);
        Note n = page.matches() ? note(page.group(1)) : null;
        return n != null ? notePage(n) : files.get(path);
    }

    /** A note's shared page (its htmlUrl): the title and each entry, as plain HTML. */
    private static byte[] notePage(Note n) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(html(n.title)).append("</title></head><body><h1>").append(html(n.title)).append("</h1>");
        for (Item i : n.items) {
            if (!s(i.mediaUrl).isEmpty()) {
                html.append("<img src=\"/yms/").append(html(i.mediaUrl)).append("\">");
            }
            html.append("<p>").append(html(i.content)).append("</p>");
        }
        return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String html(String text) {
        return s(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    synchronized void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    // ------------------------------------------------------------------ dispatch

    synchronized Reply call(String module, String method, Params p) {
        switch (module + "." + method) {
            case "user.login": return login(p);
            case "user.thirdPartyLogin": return thirdPartyLogin(p);
            case "user.register": return register(p);
            case "user.forgotPWD": return forgotPWD(p);
            case "user.forgotPWDSetNew": return forgotPWDSetNew(p);
            case "user.updateUser": return updateUser(p);
            case "appversion.checkVersion": return checkVersion(p);
            case "message.getMessages": return getMessages(p);
            case "travelnote.getTravelNoteNewest": return noteList(p, published().collect(Collectors.toList()));
            case "travelnote.getTravelNoteNewestByAttention": return noteList(p, published()
                    .filter(n -> follows(p.get("account"), n.account)).collect(Collectors.toList()));
            case "travelnote.getTravelNoteRanking": return getTravelNoteRanking(p);
            case "travelnote.getTravelNote": return getTravelNote(p);
            case "travelnote.favoriteTravelNote": return favoriteTravelNote(p);
            case "travelnote.praiseTravelNote": return praiseTravelNote(p);
            case "travelnote.evaluateTravelNote": return evaluateTravelNote(p);
            case "travelnote.getTravelNoteByAccount": return getTravelNoteByAccount(p);
            case "travelnote.recallTravelNote": return recallTravelNote(p);
            case "travelnote.delTravelNote": return delTravelNote(p);
            case "travelnote.operateTravelNote": return operateTravelNote(p);
            case "travelnote.getTravelNoteByFav": return getTravelNoteByFav(p);
            case "travelnote.searchTravelNote": return searchTravelNote(p);
            case "merchant.getMerchantRanking": return getMerchantRanking(p);
            case "merchant.getMerchantNewest": return getMerchantNewest(p);
            case "merchant.getMerchantNear": return getMerchantNear(p);
            case "merchant.searchMerchant": return searchMerchant(p);
            case "merchant.getMerchant": return getMerchant(p);
            case "merchant.uploadMerchantImg": return uploadMerchantImg(p);
            case "merchant.favoriteMerchant": return favoriteMerchant(p);
            case "merchant.getMerchantByFav": return getMerchantByFav(p);
            case "merchant.evaluateMerchant": return evaluateMerchant(p);
            case "attention.getAttentions": return getAttentions(p);
            case "attention.createAttention": return createAttention(p);
            case "city.queryHotCity": return ok(gson.toJsonTree(seed.hotCities));
            case "score.queryScoreRules": return ok(gson.toJsonTree(seed.scoreRules));
            case "shop.getGoodsOnSale": return getGoodsOnSale(p);
            default: return err("999999", "未知接口：" + module + "api." + method);
        }
    }

    /** The WiFi portal's getAccountInfo (/api/user.do and /TotalWifi/api/user.do). */
    synchronized Reply portal(String method, Params p) {
        if (!method.equals("getAccountInfo")) {
            return err("999999", "未知接口：" + method);
        }
        String name = p.get("userName");
        if (name.isEmpty()) {
            return err("500001", "缺少用户名");
        }
        if (user(name) == null) {
            return err("500002", "用户不存在");
        }
        JsonObject o = new JsonObject();
        o.addProperty("userName", name);
        return ok(o);
    }

    private static Reply ok(JsonElement data) {
        return new Reply("000000", "ok", data);
    }

    private static Reply err(String code, String text) {
        return new Reply(code, text, null);
    }

    private static Reply notLoggedIn() {
        return err("100010", "请先登录");
    }

    // ------------------------------------------------------------------ userapi

    private Reply login(Params p) {
        User u = user(p.get("account"));
        if (u == null) {
            return err("100001", "账号不存在");
        }
        if (!u.password.equals(p.get("password"))) {
            return err("100002", "账号或密码错误");
        }
        return ok(userReply(u, null));
    }

    private Reply thirdPartyLogin(Params p) {
        String openid = p.get("openid");
        String type = p.get("sourceRegType");
        if (openid.isEmpty()) {
            return err("100006", "第三方登录信息不完整");
        }
        User u = null;
        for (User x : users) {
            if (type.equals(x.sourceRegType) && openid.equals(x.openid)) {
                u = x;
            }
        }
        if (u == null) {
            String kind = type.equals("100201") ? "qq" : type.equals("100401") ? "wechat" : "thirdparty";
            u = newUser(openid + "@" + kind + ".example", randomText(10),
                    (kind.equals("qq") ? "QQ用户" : kind.equals("wechat") ? "微信用户" : "用户")
                            + openid.substring(Math.max(0, openid.length() - 4)), "", "");
            u.sourceRegType = type;
            u.openid = openid;
        }
        return ok(userReply(u, encrypt(u.password)));
    }

    private Reply register(Params p) {
        String account = p.get("account").trim();
        if (account.isEmpty() || p.get("password").isEmpty()) {
            return err("100003", "账号和密码不能为空");
        }
        if (user(account) != null) {
            return err("100004", "该账号已注册");
        }
        User u = newUser(account, p.get("password"), p.get("nickName"), p.get("nowCity"), p.get("nowCityCode"));
        u.sourceRegType = p.get("sourceRegType");
        return ok(null);
    }

    private Reply forgotPWD(Params p) {
        String account = p.get("account").trim();
        if (user(account) == null) {
            return err("100001", "账号不存在");
        }
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        resetCodes.put(account, code);
        BackendServer.resetCodeIssued(account, code);
        return ok(null);
    }

    private Reply forgotPWDSetNew(Params p) {
        String account = p.get("account").trim();
        User u = user(account);
        if (u == null) {
            return err("100001", "账号不存在");
        }
        String code = resetCodes.get(account);
        if (code == null || !code.equals(p.get("code").trim())) {
            return err("100005", "验证码错误");
        }
        if (p.get("newPassword").isEmpty()) {
            return err("100003", "密码不能为空");
        }
        resetCodes.remove(account);
        u.password = p.get("newPassword");
        return ok(null);
    }

    private Reply updateUser(Params p) {
        User u = user(p.get("account"));
        if (u == null) {
            return notLoggedIn();
        }
        Part icon = null;
        for (Part f : p.files) {
            if (f.name.equals("icon")) {
                icon = f;
            }
        }
        if (icon != null) {
            u.headImg = store("head/" + u.userCode + "_" + (nextUpload++) + extension(icon, ".jpg"), icon.data);
        }
        if (!p.get("nickName").isEmpty()) {
            u.nickName = p.get("nickName");
        }
        if (p.has("age")) {
            u.age = p.get("age");
        }
        String sex = p.get("sex");
        if (sex.equals("0") || sex.equals("1")) {
            u.sex = sex;
        }
        if (!p.get("nowCityCode").isEmpty()) {
            u.nowCityCode = p.get("nowCityCode");
            u.nowCity = p.get("nowCity");
        }
        if (!p.get("questions").isEmpty()) {
            try {
                for (JsonElement e : JsonParser.parseString(p.get("questions")).getAsJsonArray()) {
                    JsonObject q = e.getAsJsonObject();
                    u.questions.put(str(q, "qId"), str(q, "itemFlag"));
                }
            } catch (RuntimeException e) {
                return err("100007", "问卷格式错误");
            }
        }
        return ok(userReply(u, null));
    }

    private User newUser(String account, String password, String nickName, String nowCity, String nowCityCode) {
        User u = new User();
        u.userId = nextUserId++;
        u.account = account;
        u.password = password;
        u.userCode = "U" + (10000 + u.userId);
        u.nickName = nickName;
        u.realName = "";
        u.headImg = "";
        u.sex = "-1";
        u.age = "";
        u.nowCity = nowCity;
        u.nowCityCode = nowCityCode;
        users.add(u);
        return u;
    }

    private JsonObject userReply(User u, String password) {
        JsonObject o = new JsonObject();
        o.add("user", userJson(u));
        if (password != null) {
            o.addProperty("password", password);
        }
        JsonArray qs = new JsonArray();
        for (Map.Entry<String, String> e : u.questions.entrySet()) {
            JsonObject q = new JsonObject();
            q.addProperty("surveyContent", e.getKey().equals("1") ? SURVEY_1 : e.getKey().equals("2") ? SURVEY_2 : e.getKey());
            q.addProperty("userSel", e.getValue());
            qs.add(q);
        }
        o.add("questions", qs);
        return o;
    }

    private JsonObject userJson(User u) {
        String a = u.account;
        JsonObject o = new JsonObject();
        o.addProperty("userId", String.valueOf(u.userId));
        o.addProperty("account", a);
        o.addProperty("userCode", u.userCode);
        o.addProperty("nickName", s(u.nickName));
        o.addProperty("realName", s(u.realName));
        o.addProperty("headImg", s(u.headImg));
        o.addProperty("sex", s(u.sex));
        o.addProperty("age", s(u.age));
        o.addProperty("nowCity", s(u.nowCity));
        o.addProperty("nowCityCode", s(u.nowCityCode));
        o.addProperty("scoreNum", String.valueOf(u.scoreNum));
        o.addProperty("fansTotal", String.valueOf(follows.stream().filter(f -> f.to.equals(a)).count()));
        o.addProperty("attentionTotal", String.valueOf(follows.stream().filter(f -> f.from.equals(a)).count()));
        long comments = notes.stream().flatMap(n -> n.comments.stream()).filter(e -> a.equals(e.account)).count()
                + merchants.stream().flatMap(m -> m.merchantEvaluateList.stream()).filter(e -> a.equals(e.account)).count();
        o.addProperty("commentTotal", String.valueOf(comments));
        o.addProperty("travelNoteTotal", String.valueOf(notes.stream().filter(n -> n.account.equals(a) && n.status == 1).count()));
        o.addProperty("imgTotal", String.valueOf(merchants.stream().flatMap(m -> m.merchantImgList.stream())
                .filter(i -> a.equals(i.account)).count()));
        o.addProperty("favHotelTotal", String.valueOf(favMerchants(a, "hotel").size()));
        o.addProperty("favFootTotal", String.valueOf(favMerchants(a, "cate").size()));
        o.addProperty("favViewTotal", String.valueOf(favMerchants(a, "view").size()));
        o.addProperty("favShoppingTotal", String.valueOf(favMerchants(a, "shop").size()));
        o.addProperty("favTravelNoteTotal", String.valueOf(notes.stream().filter(n -> n.favs.contains(a)).count()));
        return o;
    }

    /** DESede/ECB/PKCS5Padding with the first 24 bytes of LoginActivity's key (zero-padded), Base64. */
    static String encrypt(String text) {
        try {
            byte[] key = Arrays.copyOf(THIRD_PARTY_KEY.getBytes(StandardCharsets.UTF_8), 24);
            Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"));
            return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ appversionapi, messageapi

    private Reply checkVersion(Params p) {
        String[] latest = BackendServer.latestVersion();
        if (latest == null || latest[0].equals(p.get("appVersion"))) {
            return ok(null);
        }
        JsonObject o = new JsonObject();
        o.addProperty("appVer", latest[0]);
        o.addProperty("appPath", latest[1]);
        return ok(o);
    }

    private Reply getMessages(Params p) {
        String a = p.get("account");
        JsonArray arr = new JsonArray();
        for (Message m : messages) {
            if (!m.delivered && m.to.account.equals(a)) {
                m.delivered = true;
                JsonObject o = new JsonObject();
                o.addProperty("id", m.id);
                o.addProperty("msgType", m.msgType);
                o.addProperty("travelNoteId", m.travelNoteId);
                o.addProperty("description", m.description);
                o.addProperty("createTime", m.createTime);
                o.addProperty("status", m.status);
                o.addProperty("fromUserId", m.from.userId);
                o.addProperty("fromUserAccount", m.from.account);
                o.addProperty("fromNickName", s(m.from.nickName));
                o.addProperty("toUserId", m.to.userId);
                o.addProperty("toUserAccount", m.to.account);
                o.addProperty("toNickName", s(m.to.nickName));
                arr.add(o);
            }
        }
        return ok(arr.size() == 0 ? null : arr);
    }

    private void message(int type, User from, User to, int noteId, String description) {
        Message m = new Message();
        m.id = nextMessageId++;
        m.msgType = type;
        m.from = from;
        m.to = to;
        m.travelNoteId = noteId;
        m.description = description;
        m.createTime = now();
        messages.add(m);
    }

    // ------------------------------------------------------------------ travelnoteapi

    /** Published notes, newest first. */
    private Stream<Note> published() {
        return notes.stream().filter(n -> n.status == 1).sorted(NEWEST_NOTE);
    }

    private static final Comparator<Note> NEWEST_NOTE =
            Comparator.comparing((Note n) -> s(n.createTime)).thenComparingInt(n -> n.id).reversed();

    /** A page of records, null when the page is empty. */
    private Reply noteList(Params p, List<Note> list) {
        JsonArray arr = new JsonArray();
        for (Note n : page(list, p)) {
            arr.add(recordJson(n, p.get("account")));
        }
        return ok(arr.size() == 0 ? null : arr);
    }

    private Reply getTravelNoteRanking(Params p) {
        List<Note> list = published().sorted(Comparator.comparingInt((Note n) -> n.praises.size())
                .thenComparingInt(n -> n.favs.size()).thenComparingInt(n -> n.viewTotal).reversed())
                .collect(Collectors.toList());
        if (list.isEmpty()) {
            return ok(null);
        }
        JsonObject o = new JsonObject();
        o.addProperty("rankingIssue", new SimpleDateFormat("yyyyMM", Locale.ROOT).format(new Date()));
        JsonArray items = new JsonArray();
        for (Note n : list) {
            items.add(recordJson(n, p.get("account")));
        }
        o.add("items", items);
        return ok(o);
    }

    private Reply getTravelNote(Params p) {
        Note n = note(p.get("travelNoteId"));
        if (n == null) {
            return err("200001", "游记不存在");
        }
        n.viewTotal++;
        String a = p.get("account");
        JsonObject o = recordJson(n, a);
        JsonArray items = new JsonArray();
        for (Item it : n.items) {
            items.add(itemJson(it, n, a));
        }
        o.add("travelNoteItemList", items);
        o.add("travelNoteEvaluateList", gson.toJsonTree(n.comments));
        return ok(o);
    }

    private Reply favoriteTravelNote(Params p) {
        User u = user(p.get("account"));
        Note n = note(p.get("travelNoteId"));
        if (u == null) {
            return notLoggedIn();
        }
        if (n == null) {
            return err("200001", "游记不存在");
        }
        return favorite(n.favs, u.account, p.get("status"));
    }

    /** Status "1" adds the account to a note's or merchant's favourites; any other removes it. */
    private static Reply favorite(Set<String> favs, String account, String status) {
        if (status.equals("1")) {
            favs.add(account);
            return new Reply("000000", "收藏成功", null);
        }
        favs.remove(account);
        return new Reply("000000", "已取消收藏", null);
    }

    private Reply praiseTravelNote(Params p) {
        User u = user(p.get("account"));
        if (u == null) {
            return notLoggedIn();
        }
        Set<String> praises = null;
        if (!p.get("travelNoteItemId").isEmpty()) {
            for (Note n : notes) {
                for (Item it : n.items) {
                    if (String.valueOf(it.id).equals(p.get("travelNoteItemId"))) {
                        praises = it.praises;
                    }
                }
            }
        } else {
            Note n = note(p.get("travelNoteId"));
            praises = n == null ? null : n.praises;
        }
        if (praises == null) {
            return err("200001", "游记不存在");
        }
        if (p.get("status").equals("1")) {
            praises.add(u.account);
            return new Reply("000000", "点赞成功", null);
        }
        praises.remove(u.account);
        return new Reply("000000", "已取消点赞", null);
    }

    private Reply evaluateTravelNote(Params p) {
        User u = user(p.get("account"));
        Note n = note(p.get("travelNoteId"));
        if (u == null) {
            return notLoggedIn();
        }
        if (n == null) {
            return err("200001", "游记不存在");
        }
        if (p.get("content").trim().isEmpty()) {
            return err("200004", "评论内容不能为空");
        }
        Evaluation e = evaluation(u, p);
        n.comments.removeIf(c -> u.account.equals(c.account));
        n.comments.add(0, e);
        if (!n.account.equals(u.account)) {
            message(3, u, user(n.account), n.id, s(u.nickName) + "评论了你的游记《" + n.title + "》");
        }
        return ok(gson.toJsonTree(e));
    }

    private Reply getTravelNoteByAccount(Params p) {
        String a = p.get("account");
        JsonArray arr = new JsonArray();
        notes.stream().filter(n -> n.account.equals(a)).sorted(NEWEST_NOTE).forEach(n -> arr.add(recordJson(n, a)));
        return ok(arr);
    }

    private Reply recallTravelNote(Params p) {
        Note n = note(p.get("travelNoteId"));
        if (n == null || !n.account.equals(p.get("account"))) {
            return err("200001", "游记不存在");
        }
        n.status = 0;
        return ok(null);
    }

    private Reply delTravelNote(Params p) {
        Note n = note(p.get("travelNoteId"));
        if (n == null || !n.account.equals(p.get("account"))) {
            return err("200001", "游记不存在");
        }
        notes.remove(n);
        return ok(null);
    }

    private Reply operateTravelNote(Params p) {
        User u = user(p.get("account"));
        if (u == null) {
            return notLoggedIn();
        }
        JsonArray arr;
        try {
            arr = JsonParser.parseString(p.get("paramArr")).getAsJsonArray();
        } catch (RuntimeException e) {
            return err("200003", "游记内容格式错误");
        }
        boolean isNew = p.get("travelNoteId").isEmpty();
        Note n;
        if (isNew) {
            n = new Note();
            n.id = nextNoteId++;
            n.account = u.account;
            n.isRanking = "0";
            n.travelStopTime = "";
        } else {
            n = note(p.get("travelNoteId"));
            if (n == null || !n.account.equals(u.account)) {
                return err("200001", "游记不存在");
            }
        }
        for (String k : new String[] {"title", "travelCity", "travelCityCode", "travelStartTime", "perCost",
                "travelDays", "travelLine", "travelSite"}) {
            if (isNew || p.has(k)) {
                setNoteField(n, k, p.get(k));
            }
        }
        List<Item> kept = new ArrayList<>();
        for (JsonElement el : arr) {
            JsonObject obj = el.getAsJsonObject();
            String id = str(obj, "id");
            String idFlag = str(obj, "idFlag");
            Item old = null;
            for (Item it : n.items) {
                if (String.valueOf(it.id).equals(id)) {
                    old = it;
                }
            }
            if (num(obj, "status") == -1) {
                continue;
            }
            Item it = old != null ? old : new Item();
            if (old == null) {
                it.id = nextItemId++;
            }
            String key = !idFlag.isEmpty() ? idFlag : id;
            it.content = str(obj, "content");
            it.createTime = str(obj, "createTime").isEmpty() ? now() : str(obj, "createTime");
            it.noteTime = str(obj, "noteTime");
            it.cType = (int) num(obj, "cType");
            it.lat = num(obj, "lat");
            it.lng = num(obj, "lng");
            it.travelNoteCover = obj.has("travelNoteCover") && !obj.get("travelNoteCover").isJsonNull()
                    && obj.get("travelNoteCover").getAsBoolean();
            it.status = 0;
            String base = "travelnote/" + n.id + "/" + it.id;
            Part media = part(p, key, ".", str(obj, "mediaUrl"));
            Part cover = part(p, key, "_cover.", str(obj, "coverPic"));
            if (media != null) {
                it.mediaUrl = store(base + extension(media, ""), media.data);
            } else if (old == null) {
                it.mediaUrl = files.containsKey(str(obj, "mediaUrl")) ? str(obj, "mediaUrl") : "";
            }
            if (cover != null) {
                it.coverPic = store(base + "_cover" + extension(cover, ""), cover.data);
            } else if (old == null) {
                it.coverPic = files.containsKey(str(obj, "coverPic")) ? str(obj, "coverPic") : "";
            }
            int w = (int) num(obj, "imageWidth");
            int h = (int) num(obj, "imageHeight");
            if (w <= 0 || h <= 0) {
                int[] size = imageSize(files.get(it.coverPic.isEmpty() ? it.mediaUrl : it.coverPic));
                if (size == null && old != null && old.imageWidth > 0 && old.imageHeight > 0) {
                    size = new int[] {old.imageWidth, old.imageHeight};
                }
                // Unknown size (a text entry, a video without a still): square.
                w = size == null ? 1 : size[0];
                h = size == null ? 1 : size[1];
            }
            it.imageWidth = w;
            it.imageHeight = h;
            kept.add(it);
        }
        n.items = kept;
        Item coverItem = kept.stream().filter(i -> i.travelNoteCover).findFirst().orElse(kept.isEmpty() ? null : kept.get(0));
        n.coverPic = coverItem == null ? "" : !s(coverItem.coverPic).isEmpty() ? coverItem.coverPic : s(coverItem.mediaUrl);
        n.createTime = now();
        n.status = 1;
        if (isNew) {
            notes.add(n);
        }
        JsonObject o = new JsonObject();
        o.add("travelNote", recordJson(n, u.account));
        JsonArray items = new JsonArray();
        for (Item it : kept) {
            items.add(itemJson(it, n, u.account));
        }
        o.add("items", items);
        return ok(o);
    }

    private static void setNoteField(Note n, String k, String v) {
        switch (k) {
            case "title": n.title = v; break;
            case "travelCity": n.travelCity = v; break;
            case "travelCityCode": n.travelCityCode = v; break;
            case "travelStartTime": n.travelStartTime = v; break;
            case "perCost": n.perCost = v; break;
            case "travelDays": n.travelDays = v; break;
            case "travelLine": n.travelLine = v; break;
            default: n.travelSite = v; break;
        }
    }

    /**
     * The file part of an entry: named key + suffix + extension, else named like the device file the
     * entry names.
     */
    private static Part part(Params p, String key, String suffix, String devicePath) {
        if (!key.isEmpty()) {
            for (Part f : p.files) {
                if (f.name.startsWith(key + suffix)) {
                    return f;
                }
            }
        }
        String name = devicePath.substring(devicePath.lastIndexOf('/') + 1);
        if (!name.isEmpty()) {
            for (Part f : p.files) {
                if (f.name.equals(name)) {
                    return f;
                }
            }
        }
        return null;
    }

    private Reply getTravelNoteByFav(Params p) {
        String a = p.get("account");
        JsonArray arr = new JsonArray();
        published().filter(n -> n.favs.contains(a)).forEach(n -> arr.add(recordJson(n, a)));
        return ok(arr);
    }

    private Reply searchTravelNote(Params p) {
        String city = p.get("travelCityCode");
        String title = p.get("title").toLowerCase(Locale.ROOT);
        return noteList(p, published()
                .filter(n -> city.isEmpty() || city.equals(n.travelCityCode))
                .filter(n -> s(n.title).toLowerCase(Locale.ROOT).contains(title))
                .collect(Collectors.toList()));
    }

    private JsonObject recordJson(Note n, String viewer) {
        User a = user(n.account);
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(n.id));
        o.addProperty("account", n.account);
        o.addProperty("userId", a == null ? "" : String.valueOf(a.userId));
        o.addProperty("userCode", a == null ? "" : a.userCode);
        o.addProperty("nickName", a == null ? "" : s(a.nickName));
        o.addProperty("realName", a == null ? "" : s(a.realName));
        o.addProperty("headerImg", a == null ? "" : s(a.headImg));
        o.addProperty("title", s(n.title));
        o.addProperty("travelCity", s(n.travelCity));
        o.addProperty("travelCityCode", s(n.travelCityCode));
        o.addProperty("travelSite", s(n.travelSite));
        o.addProperty("travelLine", s(n.travelLine));
        o.addProperty("travelDays", s(n.travelDays));
        o.addProperty("perCost", s(n.perCost));
        o.addProperty("travelStartTime", s(n.travelStartTime));
        o.addProperty("travelStopTime", s(n.travelStopTime));
        o.addProperty("createTime", s(n.createTime));
        o.addProperty("status", n.status);
        o.addProperty("coverPic", s(n.coverPic));
        o.addProperty("htmlUrl", "travelnote/" + n.id + ".html");
        o.addProperty("viewTotal", n.viewTotal);
        o.addProperty("favTotal", n.favs.size());
        o.addProperty("praiseTotal", n.praises.size());
        o.addProperty("evaluateTotal", n.comments.size());
        o.addProperty("shareTotal", n.shareTotal);
        o.addProperty("isRanking", s(n.isRanking).isEmpty() ? "0" : n.isRanking);
        o.addProperty("isFav", n.favs.contains(viewer) ? "1" : "0");
        o.addProperty("isPraise", n.praises.contains(viewer) ? "1" : "0");
        o.addProperty("isAttention", follows(viewer, n.account) ? 1 : 0);
        return o;
    }

    private static JsonObject itemJson(Item it, Note n, String viewer) {
        JsonObject o = new JsonObject();
        o.addProperty("id", String.valueOf(it.id));
        o.addProperty("travelNoteId", String.valueOf(n.id));
        o.addProperty("content", s(it.content));
        o.addProperty("createTime", s(it.createTime));
        o.addProperty("noteTime", s(it.noteTime));
        o.addProperty("mediaUrl", s(it.mediaUrl));
        o.addProperty("coverPic", s(it.coverPic));
        o.addProperty("cType", it.cType);
        o.addProperty("lat", it.lat);
        o.addProperty("lng", it.lng);
        o.addProperty("latStr", String.valueOf(it.lat));
        o.addProperty("lngStr", String.valueOf(it.lng));
        o.addProperty("praiseTotal", it.praises.size());
        o.addProperty("isPraise", it.praises.contains(viewer) ? 1 : 0);
        o.addProperty("status", it.status);
        o.addProperty("travelNoteCover", it.travelNoteCover);
        o.addProperty("imageWidth", it.imageWidth);
        o.addProperty("imageHeight", it.imageHeight);
        return o;
    }

    // ------------------------------------------------------------------ merchantapi

    /** Merchants of a category and city ("" or a missing value: any). */
    private Stream<Merchant> merchants(String category, String cityCode) {
        return merchants.stream()
                .filter(m -> category.isEmpty() || m.firstCategoryCode.equalsIgnoreCase(category))
                .filter(m -> cityCode.isEmpty() || m.cityCode.equals(cityCode));
    }

    private static final Comparator<Merchant> NEWEST_MERCHANT =
            Comparator.comparing((Merchant m) -> s(m.createTime)).thenComparingInt(m -> m.id).reversed();

    private Reply getMerchantRanking(Params p) {
        List<Merchant> list = merchants(p.get("category"), p.get("cityCode"))
                .sorted(Comparator.comparingDouble(BackendState::avgLevel)
                        .thenComparingInt(m -> m.merchantEvaluateList.size()).reversed()
                        .thenComparingInt(m -> m.id))
                .collect(Collectors.toList());
        if (list.isEmpty()) {
            return err("103002", "榜单未生成");
        }
        JsonObject o = new JsonObject();
        o.addProperty("rankingIssue", new SimpleDateFormat("yyyyMM", Locale.ROOT).format(new Date()));
        o.add("items", merchantArray(list, p.get("account")));
        return ok(o);
    }

    private Reply getMerchantNewest(Params p) {
        JsonArray arr = merchantArray(page(merchants(p.get("category"), p.get("cityCode"))
                .sorted(NEWEST_MERCHANT).collect(Collectors.toList()), p), p.get("account"));
        return ok(arr.size() == 0 ? null : arr);
    }

    private Reply getMerchantNear(Params p) {
        String category = p.get("category");
        List<Merchant> list = merchants(category, p.get("cityCode")).sorted(NEWEST_MERCHANT).collect(Collectors.toList());
        if (p.get("step").equals("1")) {
            JsonArray arr = new JsonArray();
            for (Category c : seed.categories) {
                if (c.category.equalsIgnoreCase(category) && !list.isEmpty() && (c.categoryCode.equals("001")
                        || list.stream().anyMatch(m -> c.categoryCode.equals(m.secondCategoryCode)))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("categoryCode", c.categoryCode);
                    o.addProperty("categoryName", c.categoryName);
                    o.addProperty("imgPath", s(c.imgPath));
                    arr.add(o);
                }
            }
            return ok(arr.size() == 0 ? null : arr);
        }
        String second = p.get("secondCategory");
        return ok(merchantArray(page(list.stream().filter(m -> second.isEmpty() || second.equals("001")
                || second.equals(m.secondCategoryCode)).collect(Collectors.toList()), p), p.get("account")));
    }

    private Reply searchMerchant(Params p) {
        String name = p.get("name").trim().toLowerCase(Locale.ROOT);
        JsonArray arr = merchantArray(merchants(p.get("category"), p.get("cityCode"))
                .filter(m -> m.name.toLowerCase(Locale.ROOT).contains(name))
                .sorted(Comparator.comparingInt(m -> m.id)).collect(Collectors.toList()), p.get("account"));
        return ok(arr.size() == 0 ? null : arr);
    }

    private Reply getMerchant(Params p) {
        Merchant m = merchant(p.get("merchantId"));
        if (m == null) {
            return err("300001", "商户不存在");
        }
        JsonObject o = merchantJson(m, p.get("account"));
        o.add("merchantServeList", gson.toJsonTree(m.merchantServeList));
        o.add("merchantImgList", gson.toJsonTree(m.merchantImgList));
        o.add("merchantEvaluateList", gson.toJsonTree(m.merchantEvaluateList));
        return ok(o);
    }

    private Reply uploadMerchantImg(Params p) {
        Merchant m = merchant(p.get("merchantId"));
        if (m == null) {
            return err("300001", "商户不存在");
        }
        if (p.files.isEmpty()) {
            return err("300002", "请选择要上传的图片");
        }
        JsonArray arr = new JsonArray();
        for (Part f : p.files) {
            Img img = new Img();
            img.photoPath = store("merchant/upload/" + m.id + "_" + (nextUpload++) + extension(f, ".jpg"), f.data);
            img.userType = "1";
            img.account = p.get("account");
            m.merchantImgList.add(img);
            arr.add(gson.toJsonTree(img));
        }
        return ok(arr);
    }

    private Reply favoriteMerchant(Params p) {
        User u = user(p.get("account"));
        Merchant m = merchant(p.get("merchantId"));
        if (u == null) {
            return notLoggedIn();
        }
        if (m == null) {
            return err("300001", "商户不存在");
        }
        return favorite(m.favs, u.account, p.get("status"));
    }

    private Reply getMerchantByFav(Params p) {
        return ok(merchantArray(favMerchants(p.get("account"), p.get("category")), p.get("account")));
    }

    private List<Merchant> favMerchants(String account, String category) {
        return merchants(category, "").filter(m -> m.favs.contains(account)).collect(Collectors.toList());
    }

    private Reply evaluateMerchant(Params p) {
        User u = user(p.get("account"));
        Merchant m = merchant(p.get("merchantId"));
        if (u == null) {
            return notLoggedIn();
        }
        if (m == null) {
            return err("300001", "商户不存在");
        }
        Evaluation e = evaluation(u, p);
        if (s(e.level).isEmpty()) {
            e.level = "0";
        }
        m.merchantEvaluateList.add(0, e);
        return ok(null);
    }

    private JsonArray merchantArray(List<Merchant> list, String viewer) {
        JsonArray arr = new JsonArray();
        for (Merchant m : list) {
            arr.add(merchantJson(m, viewer));
        }
        return arr;
    }

    private JsonObject merchantJson(Merchant m, String viewer) {
        City c = city(m.cityCode);
        int[] buckets = new int[4];
        for (Evaluation e : m.merchantEvaluateList) {
            int l = Math.round(level(e));
            buckets[l >= 5 ? 0 : l == 4 ? 1 : l == 3 ? 2 : 3]++;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("name", m.name);
        o.addProperty("firstCategoryCode", m.firstCategoryCode);
        o.addProperty("firstCategoryName", s(m.firstCategoryName));
        o.addProperty("secondCategoryCode", s(m.secondCategoryCode));
        o.addProperty("secondCategoryName", s(m.secondCategoryName));
        o.addProperty("cityCode", m.cityCode);
        o.addProperty("cityName", c == null ? "" : c.cityName);
        o.addProperty("countryName", c == null ? "" : c.countryName);
        o.addProperty("address", s(m.address));
        o.addProperty("tel", s(m.tel));
        o.addProperty("description", s(m.description));
        o.addProperty("localName", s(m.localName));
        o.addProperty("localAddress", s(m.localAddress));
        o.addProperty("price", s(m.price));
        o.addProperty("starLevel", s(m.starLevel));
        o.addProperty("avgLevel", String.format(Locale.ROOT, "%.1f", avgLevel(m)));
        o.addProperty("evaluateTotal", String.valueOf(m.merchantEvaluateList.size()));
        o.addProperty("firstEvaluate", buckets[0]);
        o.addProperty("secondEvaluate", buckets[1]);
        o.addProperty("threeEvaluate", buckets[2]);
        o.addProperty("fourEvaluate", buckets[3]);
        o.addProperty("isFav", m.favs.contains(viewer) ? 1 : 0);
        o.addProperty("lat", m.lat);
        o.addProperty("lng", m.lng);
        o.addProperty("coverPic", s(m.coverPic));
        return o;
    }

    private static double avgLevel(Merchant m) {
        return m.merchantEvaluateList.stream().mapToDouble(BackendState::level).average().orElse(0);
    }

    private static float level(Evaluation e) {
        try {
            return Float.parseFloat(s(e.level).trim());
        } catch (NumberFormatException x) {
            return 0;
        }
    }

    private Evaluation evaluation(User u, Params p) {
        Evaluation e = new Evaluation();
        e.account = u.account;
        e.title = p.get("title");
        e.content = p.get("content");
        e.level = p.get("level");
        e.createTime = now();
        e.nickName = s(u.nickName);
        e.userCode = u.userCode;
        e.headerImg = s(u.headImg);
        return e;
    }

    // ------------------------------------------------------------------ attentionapi

    private Reply getAttentions(Params p) {
        String a = p.get("account");
        boolean fans = p.get("type").equals("fans");
        List<User> list = new ArrayList<>();
        for (int i = follows.size() - 1; i >= 0; i--) {
            Follow f = follows.get(i);
            if (fans ? f.to.equals(a) : f.from.equals(a)) {
                User u = user(fans ? f.from : f.to);
                if (u != null) {
                    list.add(u);
                }
            }
        }
        JsonArray arr = new JsonArray();
        for (User u : page(list, p)) {
            JsonObject o = new JsonObject();
            o.addProperty("account", u.account);
            o.addProperty("userCode", u.userCode);
            o.addProperty("nickName", s(u.nickName));
            o.addProperty("realName", s(u.realName));
            o.addProperty("headImg", s(u.headImg));
            o.addProperty("status", follows(a, u.account) && follows(u.account, a) ? 2 : 1);
            arr.add(o);
        }
        return ok(arr.size() == 0 ? null : arr);
    }

    private Reply createAttention(Params p) {
        User from = user(p.get("fromUserAccount"));
        User to = user(p.get("toUserAccount"));
        if (from == null) {
            return notLoggedIn();
        }
        if (to == null) {
            return err("400002", "用户不存在");
        }
        if (from == to) {
            return err("400001", "不能关注自己");
        }
        if (p.get("status").equals("1")) {
            if (!follows(from.account, to.account)) {
                Follow f = new Follow();
                f.from = from.account;
                f.to = to.account;
                follows.add(f);
                message(1, from, to, 0, s(from.nickName) + "关注了你");
            }
            return new Reply("000000", "关注成功", null);
        }
        follows.removeIf(f -> f.from.equals(from.account) && f.to.equals(to.account));
        return new Reply("000000", "已取消关注", null);
    }

    private boolean follows(String from, String to) {
        return follows.stream().anyMatch(f -> f.from.equals(from) && f.to.equals(to));
    }

    // ------------------------------------------------------------------ shop stand-in

    private Reply getGoodsOnSale(Params p) {
        int size = p.getInt("page_size", 0);
        int no = Math.max(1, p.getInt("page_no", 1));
        List<Goods> all = seed.goods;
        int from = size <= 0 ? 0 : Math.min(all.size(), (no - 1) * size);
        int to = size <= 0 ? all.size() : Math.min(all.size(), from + size);
        JsonArray items = new JsonArray();
        for (Goods g : all.subList(from, to)) {
            JsonObject o = new JsonObject();
            o.addProperty("title", g.title);
            o.addProperty("price", g.price);
            o.add("originPrice", g.originPrice == null ? JsonNull.INSTANCE : gson.toJsonTree(g.originPrice));
            o.add("picUrl", g.pic == null ? JsonNull.INSTANCE : gson.toJsonTree(SHOP_BASE + g.pic));
            o.addProperty("detailUrl", SHOP_BASE + g.page);
            items.add(o);
        }
        JsonObject o = new JsonObject();
        o.addProperty("totalResults", all.size());
        o.add("items", items);
        return ok(o);
    }

    // ------------------------------------------------------------------ helpers

    private User user(String account) {
        for (User u : users) {
            if (u.account.equals(account)) {
                return u;
            }
        }
        return null;
    }

    private Note note(String id) {
        for (Note n : notes) {
            if (String.valueOf(n.id).equals(id.trim())) {
                return n;
            }
        }
        return null;
    }

    private Merchant merchant(String id) {
        for (Merchant m : merchants) {
            if (String.valueOf(m.id).equals(id.trim())) {
                return m;
            }
        }
        return null;
    }

    private City city(String code) {
        for (City c : seed.cities) {
            if (c.cityCode.equals(code)) {
                return c;
            }
        }
        return null;
    }

    /** startIndex (0-based offset) and num (page size; 0 or absent = no limit). */
    private static <T> List<T> page(List<T> list, Params p) {
        int start = Math.min(list.size(), Math.max(0, p.getInt("startIndex", 0)));
        int num = p.getInt("num", 0);
        int end = num <= 0 ? list.size() : Math.min(list.size(), start + num);
        return list.subList(start, end);
    }

    private String store(String path, byte[] data) {
        files.put(path, data);
        return path;
    }

    /** ".ext" of the part's file name, else of its part name, else def. */
    private static String extension(Part f, String def) {
        for (String n : new String[] {f.filename, f.name}) {
            if (n != null) {
                n = n.substring(n.lastIndexOf('/') + 1);
                int dot = n.lastIndexOf('.');
                if (dot >= 0 && dot < n.length() - 1) {
                    return n.substring(dot).toLowerCase(Locale.ROOT);
                }
            }
        }
        return def;
    }

    private static int[] imageSize(byte[] data) {
        if (data == null) {
            return null;
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                return null;
            }
            ImageReader r = readers.next();
            try {
                r.setInput(in);
                return new int[] {r.getWidth(0), r.getHeight(0)};
            } finally {
                r.dispose();
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private String randomText(int n) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String k) {
        try {
            return Double.parseDouble(str(o, k).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String s(String v) {
        return v == null ? "" : v;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }
}
