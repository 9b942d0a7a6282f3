/*
 * Screen where the user types a reply, a question, a follow-up or an article comment and submits
 * it, with the TYPE extra picking which one. onClickRightButton checks the network and the text,
 * then shows a progress dialog. It then sends a POST through SimpleVolley, with fields and
 * endpoint chosen by type and ids taken from the starting intent. update() is registered with
 * SimpleVolley from initData until onDestroy. It closes the dialog on any notification, and for a
 * known event id it either returns the server reply to the caller under RESULT and finishes, or
 * shows a failure toast.
 */
package com.solvolio.health.huati;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.solvolio.health.HealthApplication;
import com.solvolio.health.R;
import com.solvolio.health.net.Evt;
import com.solvolio.health.net.HttpContants;
import com.solvolio.health.net.MsgKey;
import com.solvolio.health.net.NetTools;
import com.solvolio.health.net.SimpleVolley;
import com.solvolio.health.tools.ToastUtil;
import com.solvolio.health.views.TitleViewSimple;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 问答提交页面
 */
public class ReplyActivity extends Activity implements TitleViewSimple.OnSimpleTitleActed, Observer {
    /**
     * Intent extra key that chooses the request form; a missing extra gives POST_TYPE_REPLY.
     */
    public static final String TYPE = "type";
    /**
     * These values double as request/event ids, except that REPLY_AGAIN is sent as POST_REPLY_KEY
     * and ARTICLE_AGAIN as POST_ARTICLE_KEY.
     */
    public static final int POST_TYPE_REPLY = 101;// 回答问题
    public static final int POST_TYPE_QUESTION = 102;// 提出问题
    public static final int POST_TYPE_QUESTION_AGAIN = 105;// 再次提问
    public static final int POST_TYPE_REPLY_AGAIN = 104;// 追加回答
    public static final int POST_TYPE_ARTICLE_AGAIN = 106;// 文章再次评论

    /**
     * Intent extra keys for the ids sent with the request; a missing extra is read as null and put
     * into the request maps as null.
     */
    public static final String REPLY_ID = "reply_id";
    public static final String POST_ID = "post_id";
    public static final String PARENT_REPLY_ID = "parent_reply_id";
    // 返回数据
    public static final String RESULT = "result";

    private TitleViewSimple title;
    private EditText edText;

    /**
     * Sent as posts_id, qid or article_id depending on type, all read from the POST_ID extra.
     */
    private String posts_id;
    private int type;
    private String reply_id;
    private String parent_reply_id;

    /**
     * Supplies the user id, which every request type sends under uid or user_id.
     */
    private HealthApplication mApp;
    private Dialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replay_layout);
        initViews();
        initData();
    }

    /**
     * 初始化view和相关控件
     */
    private void initViews() {
        title = (TitleViewSimple) findViewById(R.id.title);
        title.setOnTitleActed(this);

        edText = (EditText) findViewById(R.id.edit_text);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        title.setTitleInfo(getString(R.string.reply_title), getString(R.string.reply_recommend));

        mApp = (HealthApplication) getApplication();
        // Registered here and removed in onDestroy, so update() receives request results only
        // while this screen exists.
        SimpleVolley.getInstance(this).addObserver(this);

        Intent intent = getIntent();
        type = intent.getIntExtra(TYPE, POST_TYPE_REPLY);
        posts_id = intent.getStringExtra(POST_ID);
        reply_id = intent.getStringExtra(REPLY_ID);
        parent_reply_id = intent.getStringExtra(PARENT_REPLY_ID);
    }

    /**
     * 显示加载框
     */
    public void initDialog() {
        // The dialog is built on the first submit and reused on later taps. Touches outside it
        // don't close it, so it stays until update() or onDestroy dismisses it.
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progress_dialog);
            progressDialog.setContentView(R.layout.dialog);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            TextView msg = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
            msg.setText(R.string.xlistview_header_hint_loading);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SimpleVolley.getInstance(this).deleteObserver(this);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClickLeftButton() {
        finish();
    }

    @Override
    public void onClickRightButton() {
        // 先检测网络情况
        if (!NetTools.isNetworkConnected(this)) {
            ToastUtil.showMessage(this, getString(R.string.common_net_error));
        } else {
            String content = edText.getText().toString();
            // Only an empty string is refused with a tip; text made of spaces is still sent.
            if (content != null && !content.equals("")) {
                initDialog();
                progressDialog.show();

                Map<String, String> map = new HashMap<String, String>();
                Map<String, String> getMap = new HashMap<String, String>();

                switch (type) {
                    // Reply fields go in the POST body and the second map is passed as null.
                    case POST_TYPE_REPLY:
                        // 回答问题
                        map.put("user_id", mApp.getUid());
                        map.put("posts_id", posts_id);
                        map.put("reply_id", reply_id);
                        map.put("parent_reply_id", parent_reply_id);
                        map.put("content", content);
                        SimpleVolley.getInstance(this).doRequest(SimpleVolley.POST, MsgKey.POST_REPLY_KEY,
                                HttpContants.getRootUrl() + "API/post/reply", map, null);
                        break;
                    case POST_TYPE_QUESTION:
                        // 提出问题
                        map.put("uid", mApp.getUid());
                        map.put("qid", posts_id);
                        map.put("cont", content);
                        SimpleVolley.getInstance(this).doRequest(SimpleVolley.POST, MsgKey.POST_QUESTION_KEY,
                                HttpContants.getRootUrl() + "API/v1/question?act=acreate", map, null);
                        break;
                    case POST_TYPE_QUESTION_AGAIN:
                        // 再次提问
                        map.put("uid", mApp.getUid());
                        map.put("qid", posts_id);
                        map.put("aid", reply_id);
                        map.put("cont", content);
                        SimpleVolley.getInstance(this).doRequest(SimpleVolley.POST, MsgKey.POST_QUESTION_AGAIN_KEY,
                                HttpContants.getRootUrl() + "API/v1/question?act=rcreate", map, null);
                        break;
                    case POST_TYPE_REPLY_AGAIN:
                        // 追加回答
                        map.put("content", content);
                        map.put("user_id", mApp.getUid());
                        map.put("posts_id", posts_id);
                        map.put("reply_id", reply_id);
                        map.put("parent_reply_id", parent_reply_id);
                        // Sent with event id POST_REPLY_KEY, so its result is handled by that
                        // branch in update(), not the POST_REPLY_AGAIN_KEY branch.
                        SimpleVolley.getInstance(this).doRequest(SimpleVolley.POST, MsgKey.POST_REPLY_KEY,
                                HttpContants.getRootUrl() + "API/post/reply", map, getMap);
                        break;
                    // Only the content goes in the body here; the user, article and reply ids go
                    // in the second map, which the other cases leave empty or pass as null.
                    case POST_TYPE_ARTICLE_AGAIN:
                        // 文章再次评论
                        map.put("content", content);
                        getMap.put("user_id", mApp.getUid());
                        getMap.put("article_id", posts_id);
                        getMap.put("reply_id", reply_id);
                        getMap.put("parent_reply_id", parent_reply_id);
                        SimpleVolley.getInstance(this).doRequest(SimpleVolley.POST, MsgKey.POST_ARTICLE_KEY,
                                HttpContants.getRootUrl() + "API/article/doReplyAdd", map, getMap);
                        break;

                }
            } else {
                ToastUtil.showMessage(this, getString(R.string.reply_recommend_tip));
            }
        }
    }

    /**
     * True only when both strings are non-null and urlReturn contains the root URL followed by
     * urlMatch; for example, urlMatch "API/post/reply" matches a reply request URL.
     */
    private boolean checkUrlMatch(String urlReturn, String urlMatch) {
        return !((urlMatch == null) || (urlReturn == null) || (-1 == urlReturn.indexOf(HttpContants.getRootUrl() + urlMatch)));
    }

    @Override
    public void update(Observable arg0, Object arg1) {
        // Closes on every notification, before the argument is checked, including ones that are
        // not Evt objects or match no key below.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (arg1 != null && arg1 instanceof Evt) {
            final Evt evt = (Evt) arg1;
            Intent intent = new Intent();
            Log.d("DBG", "Net:\t" + evt.mObject);
            // mObject is the reply text on success and a VolleyError on failure.
            intent.putExtra(RESULT, String.valueOf(evt.mObject));
            // SUCCESS returns the server reply to the caller and closes; ERROR shows a failure
            // toast and keeps the text for another try.
            if (evt.mEvt == MsgKey.POST_REPLY_KEY) {
                // 回答问题后的返回
                if (evt.mArg == SimpleVolley.SUCCESS) {
                    // The reply text goes back to the caller with RESULT_OK and the screen closes;
                    // on ERROR the typed text stays for another try.
                    setResult(RESULT_OK, intent);
                    ReplyActivity.this.finish();
                } else if (evt.mArg == SimpleVolley.ERROR) {
                    ToastUtil.showMessage(this, getString(R.string.commend_fail));
                }
            } else if (evt.mEvt == MsgKey.POST_QUESTION_KEY) {
                if (evt.mArg == SimpleVolley.SUCCESS) {
                    setResult(RESULT_OK, intent);
                    ReplyActivity.this.finish();
                } else if (evt.mArg == SimpleVolley.ERROR) {
                    ToastUtil.showMessage(this, getString(R.string.commend_fail));
                }
            } else if (evt.mEvt == MsgKey.POST_ARTICLE_KEY) {
                if (evt.mArg == SimpleVolley.SUCCESS) {
                    setResult(RESULT_OK, intent);
                    ReplyActivity.this.finish();
                } else if (evt.mArg == SimpleVolley.ERROR) {
                    ToastUtil.showMessage(this, getString(R.string.commend_fail));
                }
            } else if (evt.mEvt == MsgKey.POST_QUESTION_AGAIN_KEY) {
                if (evt.mArg == SimpleVolley.SUCCESS) {
                    setResult(RESULT_OK, intent);
                    ReplyActivity.this.finish();
                } else if (evt.mArg == SimpleVolley.ERROR) {
                    ToastUtil.showMessage(this, getString(R.string.commend_fail));
                }
            } else if (evt.mEvt == MsgKey.POST_REPLY_AGAIN_KEY) {
                if (evt.mArg == SimpleVolley.SUCCESS) {
                    setResult(RESULT_OK, intent);
                    ReplyActivity.this.finish();
                } else if (evt.mArg == SimpleVolley.ERROR) {
                    ToastUtil.showMessage(this, getString(R.string.commend_fail));
                }
            }
        }
    }
}
