/*
 * Keeps posts, questions, articles, products and their comment lists, fetching them over HTTP,
 * caching their JSON in a local SQLite database, and holding comment pages in in-memory maps keyed
 * by item id. Each ...ById method sends a GET to a path under HttpContants.getRootUrl() and
 * accepts the reply only when its code field is 20000. It then stores the datas object so the
 * matching ...ByLocal method can parse it back without the network. Comment lists grow page by
 * page: a refresh puts entries at the front and a more call appends at the back. The cursor for
 * the next request comes from the cached list, the question cursor maps or SharedPreferences, and
 * the nested DatabaseHelper holds the schema and the row reads and writes.
 */
package com.solvolio.health.Doc;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.HttpRequest;
import com.solvolio.health.tools.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("SameParameterValue")
public class HealthDoc {
    /**
     * Tag for the error log written when a stored reply has no parent among the rows read.
     */
    private static final String TAG = "HealthDoc";
    /**
     * Preferences file for question comment paging; the two keys below are prefixes with the
     * question id appended, so qid 12 gives "QUESTION_CMT_LAID12".
     */
    private static final String SP_NAME = "SP_HEALTH_DOC";
    private static final String QUESTION_CMT_LAID = "QUESTION_CMT_LAID";
    private static final String QUESTION_LAID_CMT_IDX = "QUESTION_LAID_CMT_IDX";

    /**
     * Comment lists per item id, held only for the life of this object; refresh calls prepend to a
     * list and more calls append, and callers get copies rather than these lists.
     */
    private Map<Integer, List<Comment>> mPostComment = new HashMap<>();
    private Map<Integer, List<Comment>> mArticleComment = new HashMap<>();
    private Map<Integer, List<Comment>> mQuestionAnswer = new HashMap<>();
    /**
     * Server paging cursors per question id: faid is sent with refresh requests and laid with more
     * requests, and a zero from the server is never stored.
     */
    private Map<Integer, Integer> mQuestionFaid = new HashMap<>();
    private Map<Integer, Integer> mQuestionLaid = new HashMap<>();
    private UserInfoBean mUserInfo;

    Context mContext;
    DatabaseHelper mDbHelper;
    /**
     * The helper opens or creates data.db only when a get...Database call is first made.
     */
    public HealthDoc(Context c) {
        mContext = c;
        mDbHelper = new DatabaseHelper(mContext);
    }
    public UserInfoBean getUserInfo() {
        return mUserInfo;
    }

    public List<Product> getProductByLocal() {
        List<Product> ret = null;
        // Reads every product row with no selection or order, so products come back in whatever
        // order SQLite returns them.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(DatabaseHelper.TABLE_NAME_PRODUCT);

        String[] projection = {
                DatabaseHelper.DATA
        };

        Cursor c = qb.query(
                db,
                projection,
                null,
                null,
                null,
                null,
                null
        );

        JSONObject jo;
        // ret is created only when the first product parses, so an empty table, or one whose rows
        // all fail, gives null rather than an empty list.
        while (c.moveToNext()) {
            try {
                jo = new JSONObject(c.getString(0));
                Product p = Product.fromJson(jo);
                if (p != null) {
                    if (ret == null) {
                        ret = new ArrayList<>();
                    }
                    ret.add(p);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return ret;
    }

    public void saveProductToLocal(List<Product> products) {
        // The product's toString output is stored as its JSON text, which getProductByLocal parses
        // back with JSONObject, so the two must stay in step; the product id is the row _id, so
        // saving a product again replaces its row.
        for (int i = 0; i < products.size(); i++) {
            Product p = products.get(i);
            String data = p.toString();
            if (data != null) {
                mDbHelper.insertToDb(p.getProductId(), data, DatabaseHelper.TABLE_NAME_PRODUCT);
            }
        }
    }

    public void setUserInfo(UserInfoBean userInfo) {
        this.mUserInfo = userInfo;
    }
    /**
     * 获取一条Post的具体内容
     */
    public Post getPostByLocal(int pid) {
        Post ret = null;
        // readFromTable gives null when no row has _id pid, so this returns null on a miss as well
        // as on bad JSON.
        String str = mDbHelper.readFromTable(pid, DatabaseHelper.TABLE_NAME_POST);
        if (str != null) {
            try {
                JSONObject jo = new JSONObject(str);
                ret = Post.fromJson(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    public Post getPostById(int pid) throws IOException {
        Post ret = null;
        String url = HttpContants.getRootUrl() + "API/post/getDetails?id=" + pid;
        // An IOException from sendGet propagates to the caller and nothing is cached.
        String getStr = HttpRequest.sendGet(url);
        try {
            JSONObject jo = new JSONObject(getStr);
            int code = jo.getInt("code");

            // 20000 is the success code in every reply handled here; any other code leaves ret
            // null.
            if (code == 20000) {
                ret = Post.fromJson(jo.getJSONObject("datas"));
                // getStr is narrowed to the datas object, so the stored row holds exactly what
                // Post.fromJson takes and getPostByLocal can parse it directly.
                getStr = jo.getJSONObject("datas").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On failure the previously stored row is left untouched and only an error line is logged.
        if (ret != null) {
            mDbHelper.insertToDb(pid, getStr, DatabaseHelper.TABLE_NAME_POST);
        } else {
            Utils.writeErrorLogD("Error:\tfailed to get from internet");
        }
        return ret;
    }


    /**
     * 获取一条Question的具体内容
     */
    public Question getQuestionByLocal(int qid) {
        Question ret = null;
        String str = mDbHelper.readFromTable(qid, DatabaseHelper.TABLE_NAME_QUESTION);
        if (str != null) {
            try {
                JSONObject jo = new JSONObject(str);
                ret = Question.fromJson(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    public Question getQuestionById(int qid) throws IOException {
        Question ret = null;
        String url = HttpContants.getRootUrl() + "API/v1/question?act=read&qid=" + qid;
        String getStr = HttpRequest.sendGet(url);

        try {
            JSONObject jo = new JSONObject(getStr);
            int code = jo.getInt("code");

            // Same flow as getPostById: only the datas object is stored, so getQuestionByLocal can
            // parse the row directly.
            if (code == 20000) {
                ret = Question.fromJson(jo.getJSONObject("datas"));
                getStr = jo.getJSONObject("datas").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (ret != null) {
            mDbHelper.insertToDb(qid, getStr, DatabaseHelper.TABLE_NAME_QUESTION);
        } else {
            Utils.writeErrorLogD("Error:\tfailed to get from internet");
        }
        return ret;
    }

    /**
     * 获取一条Article的具体内容
     */
    public Article getArticleByLocal(int aid) {
        Article ret = null;
        String str = mDbHelper.readFromTable(aid, DatabaseHelper.TABLE_NAME_ARTICLE);
        if (str != null) {
            try {
                JSONObject jo = new JSONObject(str);
                ret = Article.fromJson(jo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
    public Article getArticleById(int aid) throws IOException {
        Article ret = null;
        String url = HttpContants.getRootUrl() + "API/Article/view?id=" + aid;
        String getStr = HttpRequest.sendGet(url);
        try {
            JSONObject jo = new JSONObject(getStr);
            int code = jo.getInt("code");

            if (code == 20000) {
                ret = Article.fromJson(jo.getJSONObject("datas"));
                getStr = jo.getJSONObject("datas").toString();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse failure returns null at once, without the error log the other two fetchers
            // write.
            return null;
        }

        if (ret != null) {
            mDbHelper.insertToDb(aid, getStr, DatabaseHelper.TABLE_NAME_ARTICLE);
        } else {
            Utils.writeErrorLogD("Error:\tfailed to get from internet");
        }
        return ret;
    }

    /**
     * ############################################################################################
     * 下列代码, post/question/article 都做了相同的处理
     * ############################################################################################
     */

    /**
     * 获取一个Article的评论列表, 先取缓存, 没有则从数据库获取
     */
    public List<Comment> getArticleCommentByLocal(int aid) {
        // The memory list wins over the table; the table is read only when nothing has been
        // fetched for aid in this object, and a copy is returned.
        List<Comment> cmts = mArticleComment.get(aid);
        List<Comment> ret = null;
        if (cmts == null) {
            ret = mDbHelper.readCommentFromTable(aid, DatabaseHelper.TABLE_NAME_ARTICLE_COMMENT);
        } else {
            ret = new ArrayList<>();
            ret.addAll(cmts);
        }
        return ret;
    }
    /**
     * 获取一个Article的评论列表, 第一次获取
     */
    public List<Comment> getArticleComment(int aid) throws IOException {
        // A cache hit returns the whole list, while a miss returns only the fetched first page,
        // which is null when the fetch fails.
        List<Comment> cmts = mArticleComment.get(aid);
        List<Comment> ret = new ArrayList<>();
        if (cmts != null) {
            ret.addAll(cmts);
        } else {
            ret = getArticleComment(aid, true);
        }
        return ret;
    }
    /**
     * 刷新一篇article的comment
     */
    public List<Comment> getArticleCommentRefresh(int aid) throws IOException {
        List<Comment> ret = null;
        // Returns the whole list after the new page is prepended; the two-argument method always
        // puts a list for aid, so the get below finds one.
        List<Comment> page = getArticleComment(aid, true);
        if (page != null) {
            ret = new ArrayList<>();
            ret.addAll(mArticleComment.get(aid));
        }
        return ret;
    }
    /**
     * 获取更多article的comment
     */
    public List<Comment> getArticleCommentMore(int aid) throws IOException {
        // Returns only the newly fetched page, not the whole list.
        return getArticleComment(aid, false);
    }
    /**
     * 获取article的评论列表
     *
     * @param isNew 为true则刷新, 新评论插到前面; 为false则获取更多, 加到后面
     */
    public List<Comment> getArticleComment(int aid, boolean isNew) throws IOException {
        List<Comment> ret = null;
        String flagStr = "false";
        // Both ids stay zero when nothing is cached, which later marks this as the first page.
        int min_id = 0;
        int max_id = 0;
        if (isNew) {
            flagStr = "true";
        }
        List<Comment> acs = mArticleComment.get(aid);
        if (acs == null) {
            acs = new ArrayList<>();
        }
        // The list runs from the front to the back, so for cached ids [9, 7, 4], max_id is 9 and
        // min_id is 4.
        if (acs.size() > 0) {
            min_id = acs.get(acs.size() - 1).id;
            max_id = acs.get(0).id;
        }

        // flag carries isNew as the text "true" or "false".
        String urlFmt = "%1$s/API/Article/moreReplyList?article_id=%2$d&min_id=%3$d&max_id=%4$d&flag=%5$s&reply_id=0";
        String url = String.format(urlFmt, HttpContants.getRootUrl(), aid, min_id, max_id, flagStr);
        String getStr = HttpRequest.sendGet(url);
        try {
            JSONObject jo = new JSONObject(getStr);
            int code = jo.getInt("code");

            if (code == 20000) {
                ret = Comment.fromJson(jo.getJSONArray("datas"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (ret != null) {
            if (isNew) {
                acs.addAll(0, ret);
            } else {
                acs.addAll(ret);
            }
            // With nothing cached before, the stored rows for aid are replaced by this page at idx
            // 0 to n-1; later pages are kept only in memory.
            if (min_id == 0 && max_id == 0) {
                mDbHelper.clearCommentInTable(aid, DatabaseHelper.TABLE_NAME_ARTICLE_COMMENT);
                for (int i = 0; i < ret.size(); i++) {
                    mDbHelper.writeCommentToTable(ret.get(i), aid, i, DatabaseHelper.TABLE_NAME_ARTICLE_COMMENT);
                }
            }
        }
        // This runs even when the fetch failed, so the map then holds a possibly empty list and
        // getArticleCommentByLocal serves that list instead of reading the table.
        mArticleComment.put(aid, acs);
        return ret;
    }

    /**
     * ############################################################################################
     * 下列Question Answer/Comment接口和Post是相似的
     * ############################################################################################
     */
    /**
     * 获取一个Question的回答列表, 从缓存或本地数据库获取, 不进行网络操作
     */
    public List<Comment> getQuestionAnswerByLocal(int qid) {
        // Same lookup as the article version: memory copy first, table only when no list exists
        // for qid.
        List<Comment> cmts = mQuestionAnswer.get(qid);
        List<Comment> ret = null;
        if (cmts == null) {
            ret = mDbHelper.readCommentFromTable(qid, DatabaseHelper.TABLE_NAME_QUESTION_ANSWER);
        } else {
            ret = new ArrayList<>();
            ret.addAll(cmts);
        }
        return ret;
    }
    /**
     * 获取一个Question的回答列表, 第一次获取
     */
    public List<Comment> getQuestionAnswer(int qid) throws IOException {
        List<Comment> cmts = mQuestionAnswer.get(qid);
        List<Comment> ret = null;
        if (cmts == null) {
            // A miss fetches the first page with cursor 0 and returns only that page, or null when
            // it fails.
            ret = getQuestionAnswer(qid, POST_COMMENT_TYPE_NORMAL, 0);
        } else {
            ret = new ArrayList<>();
            ret.addAll(cmts);
        }
        return ret;
    }
    /**
     * 刷新一篇question的回答列表
     */
    public List<Comment> getQuestionAnswerRefresh(int qid) throws IOException {
        // Falls back to 0 when no faid has been stored for this question yet.
        Integer start = mQuestionFaid.get(qid);
        if (start == null) {
            start = 0;
        }
        List<Comment> ret = null;
        List<Comment> page = getQuestionAnswer(qid, POST_COMMENT_TYPE_REFRESH, start);
        if (page != null) {
            ret = new ArrayList<>();
            // The three-argument method always puts a list for qid, so this get finds one.
            ret.addAll(mQuestionAnswer.get(qid));
        }
        return ret;
    }
    /**
     * 取得下一页的回答
     */
    public List<Comment> getQuestionAnswerMore(int qid) throws IOException {
        // Falls back to 0 when no laid has been stored for this question yet.
        Integer start = mQuestionLaid.get(qid);
        if (start == null) {
            start = 0;
        }
        return getQuestionAnswer(qid, POST_COMMENT_TYPE_MORE, start);
    }
    /**
     * @param type 可以填POST_COMMENT_TYPE_REFRESH, POST_COMMENT_TYPE_MORE, POST_COMMENT_TYPE_NORMAL
     */
    public List<Comment> getQuestionAnswer(int qid, String type, int aid) throws IOException {
        List<Comment> ret = null;
        String fetchType = type;
        // A normal fetch is sent to the server as a more request, but type keeps "normal" for the
        // cursor and storage choices below.
        if (POST_COMMENT_TYPE_NORMAL.equals(type)) {
            fetchType = POST_COMMENT_TYPE_MORE;
        }
        String url;
        // More requests send the start as laid, refresh requests send it as faid.
        if (POST_COMMENT_TYPE_MORE.equals(fetchType)) {
            String urlFmt = "%1$s/API/v1/question?act=alist&qid=%2$d&laid=%3$d&method=%4$s";
            url = String.format(urlFmt, HttpContants.getRootUrl(), qid, aid, fetchType);
        } else {
            String urlFmt = "%1$s/API/v1/question?act=alist&qid=%2$d&faid=%3$d&method=%4$s";
            url = String.format(urlFmt, HttpContants.getRootUrl(), qid, aid, fetchType);
        }

        String getStr = HttpRequest.sendGet(url);
        try {
            JSONObject jo = new JSONObject(getStr);
            int code = jo.getInt("code");

            if (code == 20000) {
                jo = jo.getJSONObject("datas");
                // ret is set before faid and laid are read, so when either field is absent the
                // JSONException leaves ret set but the cursors unchanged.
                ret = Comment.fromJson(jo.getJSONArray("list"));
                int faid = jo.getInt("faid");
                int laid = jo.getInt("laid");

                // A zero cursor is ignored so the earlier one stays in use.
                if (POST_COMMENT_TYPE_REFRESH.equals(type)) {
                    if (faid != 0) {
                        mQuestionFaid.put(qid, faid);
                    }
                } else if (POST_COMMENT_TYPE_MORE.equals(type)) {
                    if (laid != 0) {
                        mQuestionLaid.put(qid, laid);
                    }
                } else {
                    if (laid != 0) {
                        mQuestionLaid.put(qid, laid);
                    }
                    if (faid != 0) {
                        mQuestionFaid.put(qid, faid);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<Comment> qcs = mQuestionAnswer.get(qid);
        if (qcs == null) {
            qcs = new ArrayList<>();
        }
        if (ret != null) {
            // A normal fetch replaces the stored rows for qid with this page and appends it in
            // memory; more appends and refresh prepends.
            if (POST_COMMENT_TYPE_NORMAL.equals(type)) {
                mDbHelper.clearCommentInTable(qid, DatabaseHelper.TABLE_NAME_QUESTION_ANSWER);
                for (int i = 0; i < ret.size(); i++) {
                    mDbHelper.writeCommentToTable(ret.get(i), qid, i, DatabaseHelper.TABLE_NAME_QUESTION_ANSWER);
                }
                qcs.addAll(ret);
            } else  if(POST_COMMENT_TYPE_MORE.equals(type)) {
                qcs.addAll(ret);
            } else {
                qcs.addAll(0, ret);
            }
        }

        // Runs even after a failed fetch, so the map always gets a list for qid.
        mQuestionAnswer.put(qid, qcs);

        return ret;
    }
    /**
     * 获取一个question的评论
     * 第一次获取
     */
    public List<Comment> getQuestionComment(int qid) throws IOException {
        // Cursor and index both 0 for the first page.
        return getQuestionComment(qid, POST_COMMENT_TYPE_NORMAL, 0, 0);
    }
    /**
     * 获取此Question更多的评论
     */
    public List<Comment> getQuestionCommentMore(int qid) throws IOException {
        // Both values default to 0 when no page of comments has been fetched for this question.
        SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        int start = sp.getInt(QUESTION_CMT_LAID + qid, 0);
        int idx = sp.getInt(QUESTION_LAID_CMT_IDX + qid, 0);
        return getQuestionComment(qid, POST_COMMENT_TYPE_MORE, start, idx);
    }
    /**
     * 获取一篇Question的回复
     */
    public List<Comment> getQuestionComment(int qid, String type, int aid, int idx) throws IOException {
        List<Comment> ret = null;
        // The first page is answered from the table whenever it holds rows; only an empty table
        // leads to the network, and then the call counts as a more request so indexes start at
        // idx.
        if (POST_COMMENT_TYPE_NORMAL.equals(type)) {
            ret = mDbHelper.readCommentFromTable(qid, DatabaseHelper.TABLE_NAME_QUESTION_COMMENT);
            if (ret.size() > 0) {
                return ret;
            }
            type = POST_COMMENT_TYPE_MORE;
        }
        SharedPreferences sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The qid fills the aid query parameter and the aid argument fills lrid, with pages of at
        // most 10.
        String urlFmt = "%1$s/API/v1/question?act=rlistm&aid=%2$d&lrid=%3$d&limit=10";
        String url = String.format(urlFmt, HttpContants.getRootUrl(), qid, aid);
        String getStr = HttpRequest.sendGet(url);
        int laid = 0;
        try {
            JSONObject jo = new JSONObject(getStr);
            int code = jo.getInt("code");

            if (code == 20000) {
                jo = jo.getJSONObject("datas");
                ret = Comment.fromJson(jo.getJSONArray("list"));
                // The returned lrid is persisted as the start of the next more call when it is
                // nonzero.
                laid = jo.getInt("lrid");
                if (laid != 0) {
                    editor.putInt(QUESTION_CMT_LAID + qid, laid);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each comment's stored index is its page position plus idx for more requests, so idx 10
        // and position 2 give 12.
        if (ret != null) {
            for (int i = 0; i < ret.size(); i++) {
                int index;
                if (POST_COMMENT_TYPE_MORE.equals(type)) {
                    index = idx + i;
                } else {
                    index = i;
                }
                Comment c = ret.get(i);
                // The comment matching lrid has its index saved as the idx for the next more call.
                if (c.id == laid) {
                    editor.putInt(QUESTION_LAID_CMT_IDX + qid, index);
                }

                // Rows are written without clearing the table, and a row with the same _id is
                // replaced; these comments are not kept in memory.
                mDbHelper.writeCommentToTable(ret.get(i), qid, index, DatabaseHelper.TABLE_NAME_QUESTION_COMMENT);
            }
        }
        // commit writes synchronously, and after a failed fetch it has nothing new to write.
        editor.commit();
        return ret;
    }

    /**
     * ############################################################################################
     * 下列POST的接口和Question, Answer的是一样的
     * ############################################################################################
     */
    public static final String POST_COMMENT_TYPE_NORMAL = "normal";
    public static final String POST_COMMENT_TYPE_REFRESH = "refresh";
    public static final String POST_COMMENT_TYPE_MORE = "more";
    /**
     * 获取一个Post的回复列表, 第一次从本地获取
     */
    public List<Comment> getPostCommentByLocal(int pid) {
        // Same lookup as the article and answer versions: memory copy first, table only when no
        // list exists for pid.
        List<Comment> cmts = mPostComment.get(pid);
        List<Comment> ret = null;
        if (cmts == null) {
            ret = mDbHelper.readCommentFromTable(pid, DatabaseHelper.TABLE_NAME_POST_COMMENT);
        } else {
            ret = new ArrayList<>();
            ret.addAll(cmts);
        }
        return ret;
    }
    /**
     * 获取一个Post的回复列表, 第一次
     */
    public List<Comment> getPostComment(int pid) throws IOException {
        List<Comment> cmts = mPostComment.get(pid);
        List<Comment> ret = null;
        if (cmts == null) {
            ret = getPostComment(pid, POST_COMMENT_TYPE_NORMAL, 0);
            // A failed first fetch gives the stored comments, so the screen still has a list.
            if (ret == null) {
                ret = getPostCommentByLocal(pid);
            }
        } else {
            // A cache hit returns a copy of the whole list.
            ret = new ArrayList<>();
            ret.addAll(cmts);
        }
        return ret;
    }
    /**
     * 刷新
     */
    public List<Comment> getPostCommentRefresh(int pid) throws IOException {
        // Refresh starts from the front id and more from the back id, so for cached ids [30, 25,
        // 18] they send 30 and 18; both send 0 when the list is empty.
        int start = 0;
        List<Comment> pcs = mPostComment.get(pid);
        if (pcs != null && pcs.size() > 0) {
            start = pcs.get(0).id;
        }
        List<Comment> ret = null;
        List<Comment> page = getPostComment(pid, POST_COMMENT_TYPE_REFRESH, start);
        if (page != null) {
            ret = new ArrayList<>();
            // page not being null means the put above ran, so mPostComment has a list for pid.
            ret.addAll(mPostComment.get(pid));
        }
        return ret;
    }
    /**
     * 翻页
     */
    public List<Comment> getPostCommentMore(int pid) throws IOException {
        int start = 0;
        List<Comment> pcs = mPostComment.get(pid);
        if (pcs != null && pcs.size() > 0) {
            start = pcs.get(pcs.size() - 1).id;
        }
        // Returns only the newly fetched page, not the whole list.
        return getPostComment(pid, POST_COMMENT_TYPE_MORE, start);
    }
    /**
     * @param type 可以填POST_COMMENT_TYPE_REFRESH, POST_COMMENT_TYPE_MORE, POST_COMMENT_TYPE_NORMAL
     */
    public List<Comment> getPostComment(int pid, String type, int start) throws IOException {
        // ret stays null unless a page arrives, so a failed fetch leaves the cache as it was.
        List<Comment> ret = null;
        // The type goes to the server unchanged as the type query value.
        String fetchType = type;
        if (POST_COMMENT_TYPE_NORMAL.equals(type)) {
            fetchType = type;
        }
        String urlFmt = "%1$s/API/post/getReplies?posts_id=%2$d&start_id=%3$d&type=%4$s";
        String url = String.format(urlFmt, HttpContants.getRootUrl(), pid, start, fetchType);
        String getStr = HttpRequest.sendGet(url);

        try {
            JSONObject jo = new JSONObject(getStr);
            int code = jo.getInt("code");

            if (code == 20000) {
                ret = Comment.fromJson(jo.getJSONArray("datas"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        List<Comment> pcs = mPostComment.get(pid);
        if (pcs == null) {
            pcs = new ArrayList<>();
        }
        if (ret != null) {
            // A normal fetch is reached only from getPostComment(pid) when no list exists for pid,
            // so pcs is new here and the table is rewritten with this page.
            if (POST_COMMENT_TYPE_NORMAL.equals(type)) {
                mDbHelper.clearCommentInTable(pid, DatabaseHelper.TABLE_NAME_POST_COMMENT);

                for (int i = 0; i < ret.size(); i++) {
                    mDbHelper.writeCommentToTable(ret.get(i), pid, i, DatabaseHelper.TABLE_NAME_POST_COMMENT);
                }
                pcs.addAll(ret);
            } else  if(POST_COMMENT_TYPE_MORE.equals(type)) {
                pcs.addAll(ret);
            } else {
                pcs.addAll(0, ret);
            }
            mPostComment.put(pid, pcs);
        }

        return ret;
    }

    /**
     * Tables in data.db: four single-record tables keyed by _id and four comment tables that add
     * pid for the owning item, rid for the parent comment and idx for the position.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Changing this number runs onUpgrade, which drops every table and so clears all cached
         * content.
         */
        private static final int DATABASE_VERSION = 6;
        private static final String DATABASE_NAME = "data.db";
        private static final String TABLE_NAME_POST = "table_post";
        private static final String TABLE_NAME_PRODUCT = "table_product";
        private static final String TABLE_NAME_QUESTION = "table_question";
        private static final String TABLE_NAME_ARTICLE = "table_article";
        private static final String TABLE_NAME_POST_COMMENT = "table_post_comment";
        private static final String TABLE_NAME_QUESTION_ANSWER = "table_question_answer";
        private static final String TABLE_NAME_QUESTION_COMMENT = "table_question_comment";
        private static final String TABLE_NAME_ARTICLE_COMMENT = "table_article_comment";
        private static final String IDX = "idx";                // 本页序号
        public static final String RID = "rid";                 // Parent ID
        public static final String PID = "pid";                 // Root ID
        private static final String DATA = "DATA";              // JSON内容

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * The record tables have _id INTEGER PRIMARY KEY and DATA TEXT; the comment tables add
         * integer pid, rid and idx columns.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            String command_base = "Create table ";
            String quary = "";

            quary = command_base + TABLE_NAME_POST + " ( _id" + " INTEGER PRIMARY KEY, " + DATA + " TEXT);";
            db.execSQL(quary);

            quary = command_base + TABLE_NAME_QUESTION + " ( _id" + " INTEGER PRIMARY KEY, " + DATA + " TEXT);";
            db.execSQL(quary);

            quary = command_base + TABLE_NAME_ARTICLE + " ( _id" + " INTEGER PRIMARY KEY, " + DATA + " TEXT);";
            db.execSQL(quary);

            quary = command_base + TABLE_NAME_QUESTION_ANSWER + " ( _id" + " INTEGER PRIMARY KEY, " + PID + " INTEGER, " + RID + " INTEGER, " + IDX + " INTEGER, " + DATA + " TEXT);";
            db.execSQL(quary);

            quary = command_base + TABLE_NAME_QUESTION_COMMENT + " ( _id" + " INTEGER PRIMARY KEY, " + PID + " INTEGER, " + RID + " INTEGER, " + IDX + " INTEGER, " + DATA + " TEXT);";
            db.execSQL(quary);

            quary = command_base + TABLE_NAME_POST_COMMENT + " ( _id" + " INTEGER PRIMARY KEY, " + PID + " INTEGER, " + RID + " INTEGER, " + IDX + " INTEGER, " + DATA + " TEXT);";
            db.execSQL(quary);

            quary = command_base + TABLE_NAME_ARTICLE_COMMENT + " ( _id" + " INTEGER PRIMARY KEY, " + PID + " INTEGER, " + RID + " INTEGER, " + IDX + " INTEGER, " + DATA + " TEXT);";
            db.execSQL(quary);

            quary = command_base + TABLE_NAME_PRODUCT + " ( _id" + " INTEGER PRIMARY KEY, " + DATA + " TEXT);";
            db.execSQL(quary);
        }

        /**
         * Drops every table and rebuilds the schema, so no stored data survives a version change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_POST);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_QUESTION);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ARTICLE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_POST_COMMENT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_QUESTION_ANSWER);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_QUESTION_COMMENT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_ARTICLE_COMMENT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PRODUCT);
            onCreate(db);
        }

        /**
         * Builds the top-level comments stored for pid with their replies attached; the result is
         * empty, not null, when there are no rows.
         */
        public List<Comment> readCommentFromTable(int pid, String tableName) {
            List<Comment> ret = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(tableName);

            String selection = String.format("pid=%1$d", pid);

            // One string holds all four column names, so the cursor columns are read by position 0
            // to 3 below.
            String[] projection = {
                    DATA + ", rid, idx, _id"

            };
            // Sorting by rid then idx puts the rid 0 rows ahead of any reply whose rid is greater
            // than 0, so parents are in ret before their replies are read.
            String sortStr = RID + ", " + IDX;
            Cursor c = qb.query(
                    db,
                    projection,
                    selection,
                    null,
                    null,
                    null,
                    sortStr
            );
            JSONObject object;
            while (c.moveToNext()) {
                String commentStr = c.getString(0);
                int rid = c.getInt(1);
                int idx = c.getInt(2);
                int id = c.getInt(3);
                Log.d("DBG", "Comment:\t" + rid + ", " + idx + ", " + id);
                try {
                    object = new JSONObject(commentStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                Comment cmt = Comment.fromJson(object);
                if (cmt != null) {
                    // parentId 0 marks a top-level comment.
                    if (cmt.parentId == 0) {
                        ret.add(cmt);
                    } else {
                        Comment parent = null;
                        // Only the top-level list is searched and the loop does not stop early, so
                        // the last match wins and a reply to a reply finds no parent here.
                        for (int i = 0; i < ret.size(); i++) {
                            Comment checkParent = ret.get(i);
                            if (cmt.parentId == checkParent.id) {
                                parent = ret.get(i);
                            }
                        }
                        if (parent != null) {
                            parent.addComment(cmt);
                        } else {
                            // A reply with no parent in ret is logged and dropped from the result.
                            Utils.writeErrorLogD("readCommentFromTabl\teWrong data:\t" + cmt.toJson());
                            Log.e(TAG, "readCommentFromTable\tWrong data:\t" + cmt.toJson());
                        }
                    }
                }
            }
            c.close();

            return ret;
        }

        /**
         * Deletes every row for pid, replies included, since writeCommentToTable gives replies the
         * same pid.
         */
        public void clearCommentInTable(int pid, String tableName) {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(tableName, PID + "=" + pid, null);
        }

        public long writeCommentToTable(Comment c, int pid, int idx, String tableName) {

            // Replies are written first, each with its position in the reply list as idx, so
            // comment 50 with replies [51, 52] stores 51 at idx 0 and 52 at idx 1 before 50
            // itself.
            List<Comment> comments = c.getReplys();
            for (int i = 0; i < comments.size(); i++) {
                Comment cmt = comments.get(i);
                writeCommentToTable(cmt, pid, i, tableName);
            }

            SQLiteDatabase db = getWritableDatabase();

            // Deleting the id first makes a rewrite of the same comment replace its row instead of
            // failing on the primary key.
            String whereStr = String.format("_id=%d", c.id);
            db.delete(tableName, whereStr, null);

            ContentValues cv = new ContentValues();
            cv.put("_id", c.id);
            cv.put(RID, c.parentId);
            cv.put(PID, pid);
            cv.put(IDX, idx);
            cv.put(DATA, c.toJson());
            long rowId = db.insert(tableName, null, cv);
            // insert returns -1 when it fails, which is logged along with the comment.
            if (rowId <= 0) {
                Utils.writeErrorLog("Error:\tFailed to write comment " + c.toJson());
            }
            return rowId;
        }
        /**
         * Returns the DATA of the row whose _id is pid, or null when there is none.
         */
        public String readFromTable(int pid, String tableName) {
            SQLiteDatabase db = getReadableDatabase();
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(tableName);

            String selection = String.format("_id=%1$d", pid);

            String[] projection = {
                    DATA
            };

            Cursor c;
            c = qb.query(
                    db,
                    projection,
                    selection,
                    null,
                    null,
                    null,
                    null
            );
            String ret = null;
            if (c.moveToNext()) {
                ret = c.getString(0);
            }
            c.close();
            return ret;
        }

        public long insertToDb(int pid, String getStr, String tableName) {
            SQLiteDatabase db = getWritableDatabase();

            // Deleting before inserting makes a second save for the same id replace its row rather
            // than conflict on the primary key.
            String whereStr = String.format("_id=%d", pid);
            db.delete(tableName, whereStr, null);

            ContentValues cv = new ContentValues();
            cv.put("_id", pid);
            cv.put(DATA, getStr);
            long rowId = db.insert(tableName, null, cv);
            if (rowId <= 0) {
                Utils.writeErrorLog("Error:\tFailed to write " + pid);
                Utils.writeErrorLogD("Error:\t" + getStr);
            }
            return rowId;
        }
    }
}
