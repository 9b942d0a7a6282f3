// Stand-in for the app's SNS server (HttpContants.getRootUrl()) and its two shop servers
// (shop.wellness.example, shop.example), none of which can be had here. An in-memory NanoHTTPD
// server seeded from seed.json beside it: it checks logins and keeps sessions, stores replies,
// answers, posts, questions, uploads and follows, pages by the cursors the client sends and
// filters searches by keyword. launch() runs it on 127.0.0.1 and points the app at it.
package com.solvolio.health.server;

import com.solvolio.health.net.HttpContants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer extends NanoHTTPD {
    public static final int OK = 20000;
    private static final int PAGE = 10;
    private static StandInServer running;

    private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, String> resetCodes = new HashMap<String, String>();
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final byte[] placeholder;
    /** Every device id that start-up registered, and every feedback text, in arrival order. */
    public final List<String> devices = new CopyOnWriteArrayList<String>();
    public final List<String> feedback = new CopyOnWriteArrayList<String>();

    /** Starts the server once on 127.0.0.1 and points the app's root URL and the shop hosts at it. */
    public static synchronized StandInServer launch() {
        if (running == null) {
            try {
                running = new StandInServer();
                running.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        String port = String.valueOf(running.getListeningPort());
        HttpContants.setRootUrl("http://127.0.0.1:" + port + "/");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        return running;
    }

    StandInServer() throws IOException, JSONException {
        super("127.0.0.1", 0);
        JSONObject seed = new JSONObject(new String(read(getClass().getResourceAsStream("seed.json")), "UTF-8"));
        for (java.util.Iterator<String> it = seed.keys(); it.hasNext();) {
            String name = it.next();
            List<JSONObject> rows = new ArrayList<JSONObject>();
            JSONArray ja = seed.getJSONArray(name);
            for (int i = 0; i < ja.length(); i++) {
                rows.add(ja.getJSONObject(i));
            }
            tables.put(name, rows);
        }
        placeholder = read(getClass().getResourceAsStream("placeholder.png"));
    }

    /** The reset code last issued for the phone, as the SMS would carry it. */
    public synchronized String issuedCode(String phone) {
        return resetCodes.get(phone);
    }

    /** A user row as it stands now. */
    public synchronized JSONObject user(int id) {
        return find("users", "id", id);
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<String, String>();
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            String uri = session.getUri();
            String host = "";
            if (uri.startsWith("http://")) {
                int slash = uri.indexOf('/', 7);
                host = uri.substring(7, slash < 0 ? uri.length() : slash);
                uri = slash < 0 ? "/" : uri.substring(slash);
            }
            String path = uri.replaceAll("/+", "/").toLowerCase();
            Map<String, String> p = session.getParms();
            Integer uid = sessions.get(session.getCookies().read("SID"));
            if (path.matches(".*\\.(png|jpe?g|gif)")) {
                byte[] img = uploads.containsKey(path) ? uploads.get(path) : placeholder;
                return newFixedLengthResponse(Response.Status.OK, "image/png", new ByteArrayInputStream(img), img.length);
            }
            if (host.startsWith("shop")) {
                return shop(path, p);
            }
            Object reply = sns(session, path, p, uid, files);
            if (reply == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found: " + uri);
            }
            if (reply instanceof Response) {
                return (Response) reply;
            }
            return json(reply);
        } catch (Exception e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private Object sns(IHTTPSession session, String path, Map<String, String> p, Integer uid,
            Map<String, String> files) throws Exception {
        if (path.equals("/")) {
            return html(homePage());
        } else if (path.matches("/(post|topic)/\\d+")) {
            boolean post = path.startsWith("/post/");
            JSONObject item = post ? find("posts", "id", Integer.parseInt(path.substring(6)))
                    : find("topics", "id", Integer.parseInt(path.substring(7)));
            return item == null ? null : html("<h1>" + item.getString(post ? "title" : "name") + "</h1><p>"
                    + item.optString("content") + "</p><script>function hidePhotos(){}function refreshTopicAttention(){}</script>");
        } else if (path.equals("/user/info")) {
            return html("<h1>个人信息</h1>");
        } else if (path.equals("/user/device/")) {
            devices.add(p.get("device_id"));
            return envelope(OK, "ok", null);
        } else if (path.equals("/user/login")) {
            return login(p);
        } else if (path.equals("/api/v1/userinfo")) {
            return userInfo(p);
        } else if (path.equals("/user/vcodeforgot")) {
            if (find("users", "phone", p.get("phone")) == null) {
                return envelope(40401, "手机号未注册", null);
            }
            resetCodes.put(p.get("phone"), String.format("%06d", new Random().nextInt(1000000)));
            return envelope(OK, "验证码已发送", null);
        } else if (path.equals("/user/fpwd")) {
            return resetPassword(p);
        } else if (path.equals("/api/topic/list")) {
            return envelope(OK, "ok", new JSONArray(rows("topics")));
        } else if (path.startsWith("/api/post/") || path.equals("/api/v1/question")
                || path.startsWith("/api/article/")) {
            return content(path, p);
        } else if (path.startsWith("/api/vuser/")) {
            return expert(path, p);
        } else if (path.startsWith("/api/search/")) {
            return search(path.substring(12), p);
        } else if (path.equals("/user/avatar") || path.equals("/article/upload") || path.equals("/post/upload")) {
            return upload(files);
        }
        if (uid == null) {
            return path.matches("/user/.*|/userajax/.*|/question/add|/post/add") ? envelope(40100, "请先登录", null) : null;
        }
        JSONObject me = find("users", "id", uid);
        if (path.equals("/user/logout")) {
            sessions.values().removeAll(Collections.singleton(uid));
            return envelope(OK, "已退出", null);
        } else if (path.equals("/user/mpwd")) {
            if (!me.getString("pwd").equals(p.get("old"))) {
                return envelope(40002, "原密码错误", null);
            }
            if (p.get("new") == null || !p.get("new").equals(p.get("cfm"))) {
                return envelope(40003, "两次密码不一致", null);
            }
            me.put("pwd", p.get("new"));
            return envelope(OK, "密码已修改", null);
        } else if (path.equals("/user/feedback")) {
            feedback.add(p.get("content"));
            return envelope(OK, "感谢您的反馈", null);
        } else if (path.equals("/user/cfgmsg")) {
            me.put("msg", "enable".equals(p.get("act")));
            return envelope(OK, "设置成功", null);
        } else if (path.equals("/user/att")) {
            JSONArray follows = me.getJSONArray("untopic".equals(p.get("act")) ? "follow_topics" : "follow_users");
            for (String id : p.get("id").split(",")) {
                for (int i = follows.length() - 1; i >= 0; i--) {
                    if (id.trim().equals(String.valueOf(follows.get(i)))) {
                        follows.remove(i);
                    }
                }
            }
            return envelope(OK, "已取消关注", null);
        } else if (path.equals("/userajax/post") || path.equals("/userajax/ques")) {
            return myRows(path.endsWith("post"), p, uid);
        } else if (path.equals("/userajax/att")) {
            return myFollows(p, me);
        } else if (path.equals("/question/add")) {
            JSONObject q = add("questions", "qid", new JSONObject().put("author_id", uid)
                    .put("target_id", Integer.parseInt(p.get("target_id")))
                    .put("topic_id", parseInt(p.get("topic_id"), 0)).put("tags", new JSONArray())
                    .put("title", p.get("title")).put("content", p.get("content")));
            return envelope(OK, "提问成功", new JSONObject().put("qid", q.getInt("qid")));
        } else if (path.equals("/post/add")) {
            JSONArray images = new JSONArray();
            for (String name : String.valueOf(p.get("post_img")).split(",")) {
                if (name.length() > 0) {
                    images.put(name);
                }
            }
            String content = p.get("content");
            JSONObject post = add("posts", "id", new JSONObject().put("author_id", uid)
                    .put("topic_id", parseInt(p.get("topic_id"), 0)).put("tags", new JSONArray())
                    .put("title", content.split("\n")[0]).put("content", content).put("images", images));
            return envelope(OK, "发帖成功", new JSONObject().put("id", post.getInt("id")));
        }
        return null;
    }

    private Object login(Map<String, String> p) throws JSONException {
        JSONObject user = find("users", "phone", p.get("phone"));
        if (user == null || !user.getString("pwd").equals(p.get("pwd"))) {
            return envelope(40001, "手机号或密码错误", null);
        }
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, user.getInt("id"));
        Response r = json(envelope(OK, "登录成功", new JSONObject().put("user_id", user.getInt("id"))));
        r.addHeader("Set-Cookie", "SID=" + sid + "; Path=/");
        return r;
    }

    private Object userInfo(Map<String, String> p) throws JSONException {
        JSONObject user = find("users", "id", parseInt(p.get("uid"), -1));
        if (user == null) {
            return envelope(40400, "用户不存在", new JSONObject());
        }
        if ("getphone".equals(p.get("act"))) {
            String phone = user.getString("phone");
            return envelope(OK, "ok", new JSONObject().put("phone", phone)
                    .put("phone_hidden", phone.substring(0, 3) + "****" + phone.substring(7)));
        }
        JSONObject d = new JSONObject();
        for (String k : new String[] { "avatar", "area_id_city", "area_id_province", "area_name_city", "area_name_province" }) {
            d.put(k, user.get(k));
        }
        return envelope(OK, "ok", d.put("gender_id", user.getInt("gender") == 2 ? 0 : 1)
                .put("gender_name", user.getInt("gender") == 2 ? "女" : "男").put("nick_name", user.getString("user_name"))
                .put("is_v", user.getInt("v_status") == 4).put("v_status", user.getInt("v_status")));
    }

    private Object resetPassword(Map<String, String> p) throws JSONException {
        String code = resetCodes.get(p.get("phone"));
        if (code == null || !code.equals(p.get("code"))) {
            return envelope(40004, "验证码错误", null);
        }
        if (p.get("new") == null || p.get("new").length() == 0 || !p.get("new").equals(p.get("cfm"))) {
            return envelope(40003, "两次密码不一致", null);
        }
        find("users", "phone", p.get("phone")).put("pwd", p.get("new"));
        resetCodes.remove(p.get("phone"));
        return envelope(OK, "密码已重置", null);
    }

    // ---- posts, questions, articles (S1-S7, W1-W4) ----

    private Object content(String path, Map<String, String> p) throws JSONException {
        if (path.equals("/api/post/getdetails")) {
            JSONObject post = find("posts", "id", parseInt(p.get("id"), -1));
            if (post == null) {
                return envelope(40400, "帖子不存在", null);
            }
            JSONArray images = new JSONArray();
            JSONArray names = post.getJSONArray("images");
            for (int i = 0; i < names.length(); i++) {
                images.put(new JSONObject().put("location", names.getString(i)).put("small_location", names.getString(i)));
            }
            List<JSONObject> cmts = where("post_comments", "post_id", post.getInt("id"));
            return envelope(OK, "ok", new JSONObject().put("id", post.getInt("id")).put("title", post.getString("title"))
                    .put("content", post.getString("content")).put("count_reply", cmts.size())
                    .put("status_audit", 1).put("status_content", 1).put("time_create", post.getInt("time_create"))
                    .put("time_reply", lastTime(cmts, post)).put("images", images)
                    .put("topic", topic(post)).put("tags", tags(post)).put("author", author(post.getInt("author_id"))));
        } else if (path.equals("/api/post/getreplies")) {
            List<JSONObject> top = topLevel("post_comments", "post_id", parseInt(p.get("posts_id"), -1));
            return envelope(OK, "ok", commentPage(top, "post_comments", parseInt(p.get("start_id"), 0), p.get("type")));
        } else if (path.equals("/api/post/reply")) {
            JSONObject c = addComment("post_comments", "post_id", p, parseInt(p.get("posts_id"), -1), "posts", "id");
            return c == null ? envelope(40400, "帖子不存在", null) : envelope(OK, "回复成功", c);
        } else if (path.equals("/api/article/view")) {
            JSONObject a = find("articles", "id", parseInt(p.get("id"), -1));
            if (a == null) {
                return envelope(40400, "文章不存在", null);
            }
            List<JSONObject> cmts = where("article_comments", "article_id", a.getInt("id"));
            return envelope(OK, "ok", new JSONObject().put("article", new JSONObject().put("id", a.getInt("id"))
                    .put("title", a.getString("title")).put("content", a.getString("content"))
                    .put("count_reply", cmts.size()).put("time_create", a.getInt("time_create"))
                    .put("time_reply", lastTime(cmts, a)))
                    .put("topic", topic(a)).put("tags", tags(a)).put("author", author(a.getInt("author_id"))));
        } else if (path.equals("/api/article/morereplylist")) {
            List<JSONObject> top = topLevel("article_comments", "article_id", parseInt(p.get("article_id"), -1));
            boolean newer = "true".equals(p.get("flag"));
            int maxId = parseInt(p.get("max_id"), 0);
            String type = newer ? (maxId == 0 ? "normal" : "refresh") : "more";
            return envelope(OK, "ok", commentPage(top, "article_comments", newer ? maxId : parseInt(p.get("min_id"), 0), type));
        } else if (path.equals("/api/article/doreplyadd")) {
            JSONObject c = addComment("article_comments", "article_id", p, parseInt(p.get("article_id"), -1), "articles", "id");
            return c == null ? envelope(40400, "文章不存在", null) : envelope(OK, "评论成功", c);
        } else if (path.equals("/api/v1/question")) {
            return question(p);
        }
        return null;
    }

    private Object question(Map<String, String> p) throws JSONException {
        String act = String.valueOf(p.get("act"));
        if (act.equals("read")) {
            JSONObject q = find("questions", "qid", parseInt(p.get("qid"), -1));
            if (q == null) {
                return envelope(40400, "问题不存在", null);
            }
            return envelope(OK, "ok", new JSONObject().put("qid", q.getInt("qid"))
                    .put("count_reply", where("answers", "qid", q.getInt("qid")).size())
                    .put("time_create", q.getInt("time_create")).put("title", q.getString("title"))
                    .put("content", q.getString("content")).put("topic", topic(q)).put("tags", tags(q)));
        } else if (act.equals("alist")) {
            List<JSONObject> answers = newestFirst(where("answers", "qid", parseInt(p.get("qid"), -1)), "aid");
            List<JSONObject> page = "refresh".equals(p.get("method"))
                    ? newer(answers, "aid", parseInt(p.get("faid"), 0))
                    : older(answers, "aid", parseInt(p.get("laid"), 0));
            JSONArray list = new JSONArray();
            for (JSONObject a : page) {
                list.put(comment(a, "aid").put("count_reply", where("answer_replies", "aid", a.getInt("aid")).size()));
            }
            return envelope(OK, "ok", new JSONObject().put("list", list)
                    .put("faid", page.isEmpty() ? 0 : page.get(0).getInt("aid"))
                    .put("laid", page.isEmpty() ? 0 : page.get(page.size() - 1).getInt("aid")));
        } else if (act.equals("rlistm")) {
            List<JSONObject> replies = where("answer_replies", "aid", parseInt(p.get("aid"), -1));
            int lrid = parseInt(p.get("lrid"), 0);
            int limit = parseInt(p.get("limit"), PAGE);
            JSONArray list = new JSONArray();
            int last = 0;
            for (JSONObject r : replies) {
                if (r.getInt("id") > lrid && list.length() < limit) {
                    list.put(comment(r, "id"));
                    last = r.getInt("id");
                }
            }
            return envelope(OK, "ok", new JSONObject().put("list", list).put("lrid", last));
        } else if (act.equals("acreate")) {
            if (find("questions", "qid", parseInt(p.get("qid"), -1)) == null || find("users", "id", parseInt(p.get("uid"), -1)) == null) {
                return envelope(40400, "问题不存在", null);
            }
            JSONObject a = add("answers", "aid", new JSONObject().put("qid", Integer.parseInt(p.get("qid")))
                    .put("user_id", Integer.parseInt(p.get("uid"))).put("content", p.get("cont")));
            return envelope(OK, "回答成功", comment(a, "aid").put("count_reply", 0));
        } else if (act.equals("rcreate")) {
            if (find("answers", "aid", parseInt(p.get("aid"), -1)) == null || find("users", "id", parseInt(p.get("uid"), -1)) == null) {
                return envelope(40400, "回答不存在", null);
            }
            JSONObject r = add("answer_replies", "id", new JSONObject().put("aid", Integer.parseInt(p.get("aid")))
                    .put("user_id", Integer.parseInt(p.get("uid"))).put("content", p.get("cont")));
            return envelope(OK, "回复成功", comment(r, "id"));
        }
        return null;
    }

    /** A page of top-level comments, newest first, each with its replies in reply_data. */
    private JSONArray commentPage(List<JSONObject> top, String table, int start, String type) throws JSONException {
        List<JSONObject> sorted = newestFirst(top, "id");
        List<JSONObject> page = "refresh".equals(type) ? newer(sorted, "id", start)
                : older(sorted, "id", "more".equals(type) ? start : 0);
        JSONArray out = new JSONArray();
        for (JSONObject c : page) {
            JSONArray replies = new JSONArray();
            for (JSONObject r : rows(table)) {
                if (r.getInt("parent_reply_id") == c.getInt("id")) {
                    replies.put(comment(r, "id"));
                }
            }
            out.put(comment(c, "id").put("reply_data", replies).put("count_reply", replies.length()));
        }
        return out;
    }

    private JSONObject addComment(String table, String owner, Map<String, String> p, int ownerId, String ownerTable,
            String ownerKey) throws JSONException {
        int replyId = parseInt(p.get("reply_id"), 0);
        if (find(ownerTable, ownerKey, ownerId) == null || find("users", "id", parseInt(p.get("user_id"), -1)) == null
                || (replyId != 0 && find(table, "id", replyId) == null)) {
            return null;
        }
        JSONObject target = find(table, "id", replyId);
        int parent = target == null ? 0 : target.getInt("parent_reply_id") == 0 ? replyId : target.getInt("parent_reply_id");
        JSONObject c = add(table, "id", new JSONObject().put(owner, ownerId).put("reply_id", replyId)
                .put("parent_reply_id", parent).put("user_id", Integer.parseInt(p.get("user_id")))
                .put("content", p.get("content")));
        return comment(c, "id");
    }

    private JSONObject comment(JSONObject row, String idKey) throws JSONException {
        JSONObject c = new JSONObject().put(idKey, row.getInt(idKey)).put("content", row.getString("content"))
                .put("time_create", row.getInt("time_create")).put("author", author(row.getInt("user_id")));
        if (row.has("reply_id")) {
            c.put("reply_id", row.getInt("reply_id"));
        }
        return c;
    }

    // ---- experts and search (E1, E2, F1) ----

    private Object expert(String path, Map<String, String> p) throws JSONException {
        int uid = parseInt(p.containsKey("id") && path.endsWith("profile") ? p.get("id") : p.get("uid"), -1);
        JSONObject user = find("users", "id", uid);
        if (user == null) {
            return envelope(40400, "专家不存在", null);
        }
        List<JSONObject> articles = newestFirst(where("articles", "author_id", uid), "id");
        List<JSONObject> questions = new ArrayList<JSONObject>();
        for (JSONObject q : newestFirst(rows("questions"), "qid")) {
            if (answeredBy(q.getInt("qid"), uid)) {
                questions.add(q);
            }
        }
        if (path.endsWith("/profile")) {
            int answers = where("answers", "user_id", uid).size();
            int fans = 0;
            for (JSONObject u : rows("users")) {
                fans += contains(u.getJSONArray("follow_users"), uid) ? 1 : 0;
            }
            return envelope(OK, "ok", new JSONObject().put("name", user.getString("user_name"))
                    .put("description", user.getString("description")).put("numOfArticle", articles.size())
                    .put("numOfAnswer", answers).put("numOfFun", fans).put("headImage", user.getString("avatar"))
                    .put("article", briefs(articles.subList(0, Math.min(3, articles.size())), "id", "aid", "article_comments", "article_id"))
                    .put("question", briefs(questions.subList(0, Math.min(3, questions.size())), "qid", "qid", "answers", "qid")));
        }
        boolean isArticle = path.endsWith("/articlelist");
        int cursor = "true".equals(p.get("flag")) ? parseInt(p.get("id"), 0) : 0;
        List<JSONObject> page = older(isArticle ? articles : questions, isArticle ? "id" : "qid", cursor);
        JSONArray list = isArticle ? briefs(page, "id", "aid", "article_comments", "article_id")
                : briefs(page, "qid", "qid", "answers", "qid");
        int last = page.isEmpty() ? cursor : page.get(page.size() - 1).getInt(isArticle ? "id" : "qid");
        return envelope(OK, "ok", new JSONObject().put(isArticle ? "article" : "question", list)
                .put(isArticle ? "laid" : "lqid", last));
    }

    private boolean answeredBy(int qid, int uid) throws JSONException {
        for (JSONObject a : where("answers", "qid", qid)) {
            if (a.getInt("user_id") == uid) {
                return true;
            }
        }
        return false;
    }

    private JSONArray briefs(List<JSONObject> items, String idKey, String outKey, String replies, String replyOwner)
            throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : items) {
            out.put(new JSONObject().put(outKey, o.getInt(idKey)).put("title", o.getString("title"))
                    .put("timeCreate", o.getInt("time_create")).put("countReply", where(replies, replyOwner, o.getInt(idKey)).size()));
        }
        return out;
    }

    private Object search(String kind, Map<String, String> p) throws JSONException {
        String keyword = p.get("keyword") == null ? "" : p.get("keyword").trim();
        int offset = parseInt(p.get("offset"), 0);
        int limit = parseInt(p.get("limit"), PAGE);
        String table = kind.equals("article") ? "articles" : kind.equals("posts") ? "posts"
                : kind.equals("question") ? "questions" : kind.equals("goods") ? "products" : null;
        if (table == null) {
            return null;
        }
        String title = table.equals("products") ? "goods_name" : "title";
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (JSONObject o : rows(table)) {
            String text = o.getString(title) + " " + o.optString(table.equals("products") ? "goods_body" : "content");
            if (text.contains(keyword)) {
                hits.add(o);
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject o : hits.subList(Math.min(offset, hits.size()), Math.min(offset + limit, hits.size()))) {
            if (table.equals("products")) {
                list.put(new JSONObject().put("title", o.getString("goods_name")).put("image", goodsImage(o))
                        .put("countSold", o.getInt("goods_salenum")).put("shop", o.getString("store_name"))
                        .put("originPrice", o.getDouble("goods_price")).put("nowPrice", o.getDouble("goods_marketprice"))
                        .put("starts", o.getDouble("evaluation_good_star")));
                continue;
            }
            String idKey = table.equals("questions") ? "qid" : "id";
            String cmts = table.equals("articles") ? "article_comments" : table.equals("posts") ? "post_comments" : "answers";
            String owner = table.equals("articles") ? "article_id" : table.equals("posts") ? "post_id" : "qid";
            JSONObject row = new JSONObject().put(kind.equals("article") ? "aid" : kind.equals("posts") ? "pid" : "qid", o.getInt(idKey))
                    .put("title", o.getString("title")).put("countReply", where(cmts, owner, o.getInt(idKey)).size())
                    .put("timeCreate", o.getInt("time_create"));
            if (o.has("author_id") && !table.equals("questions")) {
                JSONObject a = find("users", "id", o.getInt("author_id"));
                row.put("author", a.getString("user_name"));
                if (table.equals("articles")) {
                    row.put("image", o.getString("image")).put("gender", String.valueOf(a.getInt("gender")));
                }
            }
            list.put(row);
        }
        String listKey = kind.equals("posts") ? "post" : kind.equals("goods") ? "product" : kind;
        return envelope(OK, "ok", new JSONObject().put(listKey, list).put("offset", offset + list.length()));
    }

    // ---- the "me" lists (M10-M12) ----

    private Object myRows(boolean posts, Map<String, String> p, int uid) throws JSONException {
        String act = String.valueOf(p.get("act"));
        boolean replies = act.equals("rr") || act.equals("mr");
        int lid = act.startsWith("m") ? parseInt(p.get("lid"), 0) : 0;
        List<JSONObject> mine = posts ? (replies ? where("post_comments", "user_id", uid) : where("posts", "author_id", uid))
                : (replies ? where("answers", "user_id", uid) : where("questions", "author_id", uid));
        String owner = posts ? "post_id" : "qid";
        List<JSONObject> rows = new ArrayList<JSONObject>();
        for (JSONObject row : newestFirst(mine, posts ? "id" : replies ? "aid" : "qid")) {
            JSONObject target = replies ? find(posts ? "posts" : "questions", posts ? "id" : "qid", row.getInt(owner)) : row;
            int targetId = target.getInt(posts ? "id" : "qid");
            JSONObject out = new JSONObject().put("id", targetId).put("title", replies ? row.getString("content") : row.getString("title"))
                    .put("time_create", row.getInt("time_create"));
            int count = where(posts ? "post_comments" : "answers", owner, targetId).size();
            rows.add(posts ? out.put("pic", target.getJSONArray("images")).put("count_reply", count) : out.put("count_r", count));
        }
        // Ordered and paged by the "id" that the client sends back as lid, a page ending before a
        // run of one id that it can't hold whole; sent as an array encoded with index keys.
        List<JSONObject> sorted = newestFirst(rows, "id");
        JSONObject list = new JSONObject();
        for (int i = 0, run; i < sorted.size(); i += run) {
            int id = sorted.get(i).getInt("id");
            run = 1;
            while (i + run < sorted.size() && sorted.get(i + run).getInt("id") == id) {
                run++;
            }
            if (lid <= 0 || id < lid) {
                if (list.length() > 0 && list.length() + run > PAGE) {
                    break;
                }
                for (int k = i; k < i + run; k++) {
                    list.put(String.valueOf(list.length()), sorted.get(k));
                }
            }
        }
        return envelope(OK, "ok", new JSONObject().put("list", list));
    }

    private Object myFollows(Map<String, String> p, JSONObject me) throws JSONException {
        String act = String.valueOf(p.get("act"));
        boolean topics = act.equals("rt") || act.equals("mt");
        int lid = act.startsWith("m") ? parseInt(p.get("lid"), 0) : 0;
        JSONArray ids = me.getJSONArray(topics ? "follow_topics" : "follow_users");
        List<Integer> sorted = new ArrayList<Integer>();
        for (int i = 0; i < ids.length(); i++) {
            sorted.add(ids.getInt(i));
        }
        Collections.sort(sorted);
        JSONArray list = new JSONArray();
        int last = lid;
        for (int id : sorted) {
            if (id > lid && list.length() < PAGE) {
                JSONObject o = topics ? find("topics", "id", id) : find("users", "id", id);
                JSONObject row = new JSONObject().put("id", id).put("name", o.getString(topics ? "name" : "user_name"));
                list.put(topics ? row : row.put("description", o.getString("description")));
                last = id;
            }
        }
        return envelope(OK, "ok", new JSONObject().put("lid", last).put("list", list));
    }

    // ---- uploads ----

    private Object upload(Map<String, String> files) throws Exception {
        if (files.isEmpty()) {
            return envelope(40005, "没有文件", null);
        }
        byte[] bytes = Files.readAllBytes(new File(files.values().iterator().next()).toPath());
        String name = "upload/" + (uploads.size() + 1) + ".jpg";
        uploads.put("/" + name, bytes);
        return envelope(OK, "上传成功", new JSONObject().put("bigImg", name));
    }

    // ---- shop (P1-P5) ----

    private Response shop(String path, Map<String, String> p) throws JSONException {
        if (path.equals("/mobile/goods_class-index.html")) {
            return json(new JSONObject().put("datas", new JSONObject().put("class_list", new JSONArray(rows("product_classes")))));
        } else if (path.equals("/mobile/goods-goods_list.html")) {
            List<JSONObject> goods = new ArrayList<JSONObject>();
            for (JSONObject o : rows("products")) {
                if ((p.get("gc_id") == null || parseInt(p.get("gc_id"), -1) == o.getInt("gc_id"))
                        && (p.get("keyword") == null || o.getString("goods_name").contains(p.get("keyword")))) {
                    goods.add(o);
                }
            }
            final String key = "1".equals(p.get("key")) ? "goods_salenum" : "2".equals(p.get("key")) ? "evaluation_count"
                    : "3".equals(p.get("key")) ? "goods_price" : "goods_id";
            final int sign = "1".equals(p.get("order")) ? 1 : -1;
            Collections.sort(goods, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return sign * Double.compare(number(a, key), number(b, key));
                }
            });
            int size = parseInt(p.get("page"), goods.size());
            int from = Math.min((parseInt(p.get("curpage"), 1) - 1) * size, goods.size());
            int to = Math.min(from + size, goods.size());
            JSONArray list = new JSONArray();
            for (JSONObject o : goods.subList(from, to)) {
                JSONObject g = new JSONObject();
                for (String k : new String[] { "goods_id", "goods_name", "goods_price", "goods_marketprice", "goods_salenum",
                        "evaluation_good_star", "store_name" }) {
                    g.put(k, o.get(k));
                }
                list.put(g.put("goods_image_url", goodsImage(o)).put("evaluation_count", o.getJSONArray("evaluations").length()));
            }
            return json(new JSONObject().put("hasmore", to < goods.size()).put("datas", new JSONObject().put("goods_list", list)));
        }
        JSONObject goods = find("products", "goods_id", parseInt(p.get("goods_id"), -1));
        if (goods == null) {
            return json(envelope(40400, "商品不存在", null));
        } else if (path.equals("/mobile/goods-goods_body.html")) {
            return json(new JSONObject().put("goods_body", goods.getString("goods_body")).put("goods_body2", goods.getString("goods_body2")));
        } else if (path.equals("/mobile/evaluate_goods-get_evaluate.html")) {
            return json(new JSONObject().put("datas", new JSONObject().put("evaluate_list", goods.getJSONArray("evaluations"))));
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found: " + path);
    }

    private double number(JSONObject o, String key) {
        return key.equals("evaluation_count") ? o.optJSONArray("evaluations").length() : o.optDouble(key);
    }

    private String goodsImage(JSONObject goods) throws JSONException {
        return "http://shop.wellness.example/mobile/img/goods_" + goods.getInt("goods_id") + ".png";
    }

    // ---- helpers ----

    private String homePage() throws JSONException {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><h1>健康社区</h1><ul>");
        for (JSONObject post : newestFirst(rows("posts"), "id")) {
            sb.append("<li><a href=\"post/").append(post.getInt("id")).append("\">").append(post.getString("title")).append("</a></li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    private JSONObject author(int uid) throws JSONException {
        JSONObject u = find("users", "id", uid);
        JSONObject a = new JSONObject();
        for (String k : new String[] { "id", "v_status", "gender", "user_name", "user_job_area", "avatar" }) {
            a.put(k, u.get(k));
        }
        return a;
    }

    private JSONObject topic(JSONObject item) throws JSONException {
        JSONObject t = find("topics", "id", item.getInt("topic_id"));
        return t != null ? t : new JSONObject().put("id", 0).put("name", "");
    }

    private JSONArray tags(JSONObject item) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray ids = item.getJSONArray("tags");
        for (int i = 0; i < ids.length(); i++) {
            out.put(find("tags", "tag_id", ids.getInt(i)));
        }
        return out;
    }

    private int lastTime(List<JSONObject> comments, JSONObject item) throws JSONException {
        int t = item.getInt("time_create");
        for (JSONObject c : comments) {
            t = Math.max(t, c.getInt("time_create"));
        }
        return t;
    }

    private List<JSONObject> rows(String table) {
        return tables.get(table);
    }

    private JSONObject find(String table, String key, Object value) {
        for (JSONObject o : rows(table)) {
            if (String.valueOf(value).equals(o.opt(key) == null ? null : String.valueOf(o.opt(key)))) {
                return o;
            }
        }
        return null;
    }

    private List<JSONObject> where(String table, String key, int value) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : rows(table)) {
            if (o.optInt(key, Integer.MIN_VALUE) == value) {
                out.add(o);
            }
        }
        return out;
    }

    private List<JSONObject> topLevel(String table, String owner, int ownerId) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : where(table, owner, ownerId)) {
            if (o.optInt("parent_reply_id") == 0) {
                out.add(o);
            }
        }
        return out;
    }

    private JSONObject add(String table, String idKey, JSONObject row) throws JSONException {
        int id = 0;
        for (JSONObject o : rows(table)) {
            id = Math.max(id, o.getInt(idKey));
        }
        rows(table).add(row.put(idKey, id + 1).put("time_create", (int) (System.currentTimeMillis() / 1000)));
        return row;
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> newestFirst(List<JSONObject> items, final String idKey) {
        List<JSONObject> out = new ArrayList<JSONObject>(items);
        Collections.sort(out, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return b.optInt(idKey) - a.optInt(idKey);
            }
        });
        return out;
    }

    /** Up to a page of the newest-first items older than the cursor (all of them for cursor 0). */
    private static List<JSONObject> older(List<JSONObject> newestFirst, String idKey, int cursor) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : newestFirst) {
            if ((cursor <= 0 || o.optInt(idKey) < cursor) && out.size() < PAGE) {
                out.add(o);
            }
        }
        return out;
    }

    /** The newest-first items newer than the cursor. */
    private static List<JSONObject> newer(List<JSONObject> newestFirst, String idKey, int cursor) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (JSONObject o : newestFirst) {
            if (o.optInt(idKey) > cursor) {
                out.add(o);
            }
        }
        return out;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static JSONObject envelope(int code, String info, Object datas) throws JSONException {
        JSONObject o = new JSONObject().put("code", code).put("info", info);
        return datas == null ? o : o.put("datas", datas);
    }

    private static Response json(Object body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body.toString());
    }

    private static Response html(String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", body);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
