/*
 * Shows one gossip post with its comment list, and lets the user like the post, report or delete
 * it, and post, reply to, like, report or delete comments. loadDetail fills the header view and
 * the shared comments array from the gossip_detail response. CommentAdapter renders that array
 * directly, so every change is made by editing comments and then calling notifyDataSetChanged. A
 * new comment appears at once as a local entry keyed by a client counter (unique_id). The
 * gossip_reply response later links that key to the server comment_id through localComments, and a
 * failure removes the entry again. The net change in comments is kept in localCommentDelta and
 * mirrored into AppConfig maps and into the activity result on exit.
 */
package com.app.huibo.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.EditTextDialog;
import com.app.huibo.widget.XListView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header views live in topView, which is added as the list header, so the post and its comments
 * scroll together; dataLayout and bottomLayout are only shown once a detail load succeeds.
 */
public class GossipDetailActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout topView;
    private RelativeLayout noCommentLayout;
    private Animation likeAnimation;
    private String flag;
    private String gossipType;
    private ImageView userPhoto;
    private ImageView likeButton;
    private ImageView gossipPhoto;
    private TextView userNameView;
    private TextView seePositionView;
    private TextView commentCountView;
    private TextView likeCountView;
    private TextView addressView;
    private TextView sexView;
    private TextView timeView;
    private TextView contentView;
    private TextView actionView;
    private LinearLayout dataLayout;
    private LinearLayout bottomLayout;
    private XListView listView;
    /**
     * Shared by every request method; each one clears it before filling, so two requests built
     * back to back do not mix parameters.
     */
    private HashMap<String, String> requestParams = new HashMap<String, String>();
    private String gossipId = "";
    /**
     * Comment total reported by the server's page block; local posts and deletions never change it
     * and are added on through localCommentDelta.
     */
    private int totalCount = 0;
    /**
     * Post like count as a string from the server; it is parsed with Integer.valueOf when the
     * displayed count is bumped by one.
     */
    private String goodsCount = "";
    /**
     * Any of these three flags being true makes both back paths return RESULT_OK with the updated
     * comment count.
     */
    private boolean hasLiked = false;
    private boolean hasCommented = false;
    private boolean hasDeleted = false;
    /**
     * The adapter's only data source: server comments in load order followed by entries added
     * locally in this session.
     */
    private JSONArray comments = new JSONArray();
    /**
     * Scratch array used by addLocalComment to rebuild comments; it is left null after each
     * rebuild and recreated on the next call.
     */
    private JSONArray tempComments = new JSONArray();
    private CommentAdapter adapter = null;
    /**
     * Page sent as page_pageno; a value of 1 or less makes a successful load replace comments
     * instead of appending to it.
     */
    private int pageNo = 1;
    /**
     * Anonymous identity from the detail response, used as the author of comments posted from this
     * screen and sent with gossip_reply.
     */
    private String anonymousName = "";
    private String anonymousArea = "";
    private String anonymousAreaId = "";
    private String anonymousPhoto = "";
    /**
     * Copied into the sex field of each locally added comment so its row shows the same sex icon
     * as the server would.
     */
    private String personSex = "1";
    /**
     * Empty on the first load; afterwards holds the response's time value and is sent back as
     * limit_time.
     */
    private String limitTime = "";
    /**
     * Incremented before each post, so the first local comment gets unique_id 1, the second 2, and
     * so on.
     */
    private int uniqueIdCounter = 0;
    /**
     * Every comment posted in this session, in order; used to map a local unique_id to the
     * comment_id the server returns.
     */
    private JSONArray localComments = new JSONArray();
    /**
     * Net count of comments added minus removed on this screen; two posts and one removal give 1,
     * so a server total of 10 is shown as 11.
     */
    private int localCommentDelta = 0;
    /**
     * Parallel to albumList: each load appends album_real here and album there, and both lists go
     * to the image viewer together.
     */
    private ArrayList<String> photoList = new ArrayList<>();
    private ArrayList<String> albumList = new ArrayList<>();
    private Map<String, String> readFlags = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before the other steps: it assigns the views and gossipId, and
        // initListView needs topView as the list header.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bagua_detail);
        initViews();
        // 1: loading
        showLoadingState(1);
        initListView();
        loadDetail();
    }

    /**
     * Reads gossip_id from the launching intent, binds the title bar and every header and bottom
     * view, and wires their click listeners to this activity.
     */
    public void initViews() {
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        setTitle2("八卦详情");
        setRightTextWithVisibility(true, "");
        readFlags.clear();
        likeAnimation = AnimationUtils.loadAnimation(this, R.anim.bagua_dianzan_anim);
        gossipId = getIntent().getStringExtra("gossip_id");
        // Records this post id in AppConfig.readMarks with an empty value as soon as the screen
        // opens.
        AppConfig.readMarks.put(gossipId, "");
        actionView = getRightTextView();
        dataLayout = (LinearLayout)findViewById(R.id.data_div);
        bottomLayout = (LinearLayout)findViewById(R.id.bottom_div);
        likeButton = (ImageView)findViewById(R.id.dianzan_div);
        likeButton.setOnClickListener(this);
        // Inflated with no parent because it is later attached as the XListView header, not placed
        // in the activity layout.
        topView = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.activity_bagua_detail_top, null);
        userPhoto = (ImageView) topView.findViewById(R.id.bagua_user_photo);
        gossipPhoto = (ImageView)topView.findViewById(R.id.iv_gossipPhoto);
        userNameView = (TextView)topView.findViewById(R.id.bagua_user_name);
        addressView = (TextView)topView.findViewById(R.id.tv_userAddress);
        sexView = (TextView)topView.findViewById(R.id.tv_userSex);
        timeView = (TextView)topView.findViewById(R.id.bagua_time);
        contentView = (TextView)topView.findViewById(R.id.bagua_content);
        noCommentLayout = (RelativeLayout)topView.findViewById(R.id.nopinglun_div);
        seePositionView = (TextView)topView.findViewById(R.id.tv_seePosition);
        commentCountView = (TextView)topView.findViewById(R.id.tv_comment);
        likeCountView = (TextView)topView.findViewById(R.id.tv_dianZan);
        gossipPhoto.setOnClickListener(this);
        seePositionView.setOnClickListener(this);
        findViewWithClick(R.id.tv_input, true);
    }

    /**
     * Adds the header before setting the adapter, so the header row sits above the comment rows.
     */
    private void initListView() {
        listView = (XListView)findViewById(R.id.listView);
        listView.addHeaderView(topView);
        adapter = new CommentAdapter(this);
        listView.setAdapter(adapter);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // The returned reportCount is the server total plus the local delta, e.g. 10 + 1 gives
        // "11".
        if (hasLiked || hasCommented || hasDeleted) {
            Intent data = new Intent();
            data.putExtra("reportCount", "" + (totalCount + localCommentDelta));
            setResult(RESULT_OK, data);
        }
        hideKeyboard();
        finish();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // The right text is set by loadDetail: the report label for other users' posts, which
        // opens the report screen, and the delete label for the user's own post, which asks for
        // confirmation first.
        if (actionView.getText().toString().equals("举报")) {
            HashMap<String, String> params = new HashMap<>();
            params.put("which", "gossip");
            params.put("gossip_id", gossipId);
            CommonUtils.launchActivityWithParams(GossipDetailActivity.this, GossipReportActivity.class, params);
        }else {
            final CommonHintDialog hintDialog = new CommonHintDialog(this, "是否要删除该条帖子?");
            hintDialog.setCanceledOnTouchOutside(false);
            hintDialog.show();
            hintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {
                    // Runs only after the user confirms; deleteGossip closes the screen itself
                    // once the server accepts.
                    deleteGossip(gossipId);
                }

                @Override
                public void onCancel() {}
            });
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Likes the post optimistically: the button is locked and the count bumped before the
            // server answers, and the liked state is stored in AppConfig.likedGossipMap so a later
            // load keeps it.
            case R.id.dianzan_div:
                if (!CommonUtils.isNetworkConnected()) {
                    ToastUtils.showToast("网络不给力，请检查后重试");
                    break;
                }
                likeButton.setClickable(false);
                likeButton.setImageResource(R.mipmap.gossip_fabulous_big_on_icon);
                hasLiked = true;
                likeGossip(gossipId);
                AppConfig.likedGossipMap.put(gossipId, "true");
                // Shows the server count plus one, e.g. goods "5" becomes 6; goodsCount itself is
                // not changed.
                likeCountView.setText(""+(Integer.valueOf(goodsCount)+1));
                break;
            case R.id.tv_input:
                MiStatInterface.recordCountEvent("汇博发布评论的次数", "huibo_FaBuPinLun_event");
                // Opens the comment box for the post itself; the empty name means no comment is
                // being replied to.
                final EditTextDialog dialog = new EditTextDialog(GossipDetailActivity.this, "", gossipId);
                dialog.show();
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        // Returning false lets the dialog's own back handling run after it has
                        // been dismissed here.
                        return false;
                    }
                });
                dialog.setListener(new EditTextDialog.SendListener() {
                    @Override
                    public void onSend(String content) {
                        if (!CommonUtils.isNetworkConnected()) {
                            ToastUtils.showToast("网络不给力，请稍后在试");
                            return;
                        }
                        dialog.dismiss();
                        // The counter is bumped first so the local entry and the gossip_reply
                        // request share the same unique_id.
                        uniqueIdCounter++;
                        addLocalComment(anonymousName, anonymousArea, "刚刚", anonymousPhoto, content, "", "", "", uniqueIdCounter);

                        postReply("", content, uniqueIdCounter);
                        // Counts the new comment right away; if postReply fails, removeComment
                        // subtracts it again.
                        localCommentDelta++;
                        commentCountView.setText("" + (totalCount + localCommentDelta));
                        AppConfig.commentedGossips.put(gossipId, "true");
                        AppConfig.commentCounts.put(gossipId, "" + (totalCount + localCommentDelta));
                        hasCommented = true;
                        // The empty-comments placeholder is hidden once comments holds at least
                        // one entry, which after addLocalComment is always true.
                        if (comments != null && comments.length() > 0) {
                            noCommentLayout.setVisibility(View.GONE);
                        }else {
                            noCommentLayout.setVisibility(View.VISIBLE);
                        }
                        try {
                            AppConfig.readMarks.put(gossipId, "");
                        } catch (Exception e) {
                            e.getLocalizedMessage();
                        }
                    }
                });
                break;
            case R.id.iv_gossipPhoto:
                // Opens the viewer at index 0 with the album and album_real lists built up by
                // loadDetail.
                LookAtTheBigPictureActivity.startWithImages(this, 0, albumList, photoList);
                break;
            case R.id.tv_seePosition:
                // gossipType and flag come from bindOtherData: type 1 opens the job detail with
                // flag, type 2 opens the company detail with flag as company_flag, and any other
                // type does nothing.
                if (gossipType.equals("1")) {
                    JobDetailSlideActivity.startJobDetail(GossipDetailActivity.this, "", flag, "", "", "", 0);
                }else if (gossipType.equals("2")) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("company_flag", flag);
                    CommonUtils.launchActivityWithParams(GossipDetailActivity.this, CompanyDetailActivity.class, params);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Mirrors onBackClick so the hardware back key returns the same reportCount result.
        if (hasLiked || hasCommented || hasDeleted) {
            Intent data = new Intent();
            data.putExtra("reportCount", "" + (totalCount + localCommentDelta));
            setResult(RESULT_OK, data);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        showLoadingState(1);
        loadDetail();
    }

    @Override
    public void showLoadingState(int state, String message) {
        super.showLoadingState(state, message);
        // 2: loaded successfully
        dataLayout.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        bottomLayout.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showLoading(String message) {
        super.showLoading(message);
    }

    /**
     * Requests gossip_detail and, on success, binds the author, the image, the post text and the
     * like state into the header, then adds this page's comments to comments. A false success
     * shows state 3 with the server message, or a network message when offline. A parse error also
     * shows state 3.
     */
    private void loadDetail() {
        requestParams.clear();
        requestParams.put("gossip_id", gossipId);
        // On the first load this is empty; later loads send back the time value from the previous
        // response.
        requestParams.put("limit_time", limitTime);
        requestParams.put("page_pageno", "" + pageNo);
        requestParams.put("page_pagesize", "" + pageSize);
        ApiClient.request(GossipDetailActivity.this, "gossip_detail", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    final JSONObject obj = new JSONObject(result);
                    if (obj.optBoolean("success")) {
                        // For the first page the old list is dropped, so a retry does not
                        // duplicate comments.
                        if (pageNo <= 1) {
                            pageNo = 1;
                            comments = null;
                            comments = new JSONArray();
                        }
                        JSONObject data = obj.optJSONObject("data");
                        ImageLoader.getInstance().display(GossipDetailActivity.this, data.optString("photo"), userPhoto, R.mipmap.morentouxiangx1);
                        String album = data.optString("album");
                        String album_real = data.optString("album_real");
                        JSONObject gossip_other_data = data.optJSONObject("gossip_other_data");
                        bindOtherData(gossip_other_data);
                        // Appended on every successful load rather than reset, so the viewer
                        // receives every image URL collected so far.
                        photoList.add(album_real);
                        albumList.add(album);
                        if (TextUtils.isEmpty(album)) {
                            gossipPhoto.setVisibility(View.GONE);
                        }else {
                            gossipPhoto.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().display(GossipDetailActivity.this, album, gossipPhoto, R.mipmap.morentupianx1);
                        }
                        String sex = data.optString("sex");
                        // A missing sex is treated as "1", which shows the male label and icon.
                        if (TextUtils.isEmpty(sex)) {
                            sex = "1";
                        }
                        if (sex.equals("1")) {
                            sexView.setText("男");
                            sexView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_male_icon), null ,null ,null );
                        }else {
                            sexView.setText("女");
                            sexView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_female_icon), null ,null ,null );
                        }
                        personSex = data.optString("person_sex");
                        // Saved for later posts; addLocalComment and postReply both use these
                        // values.
                        anonymousName = data.optString("anonymity");
                        anonymousPhoto = data.optString("anonyphoto");
                        anonymousArea = data.optString("anonyarea");
                        anonymousAreaId = data.optString("anonyareaid");
                        limitTime = obj.optString("time");
                        userNameView.setText(data.optString("name"));
                        addressView.setText(data.optString("area_name"));
                        // is_self picks the right action label, which onRightClick reads to choose
                        // between reporting and deleting.
                        if (data.optBoolean("is_self")) {
                            actionView.setText("删除");
                        }else {
                            actionView.setText("举报");
                        }
                        // Official posts hide the sex label and the right action, and drop the
                        // address icon.
                        if (data.optBoolean("is_official")) {
                            addressView.setCompoundDrawablesWithIntrinsicBounds(null, null ,null ,null);
                            sexView.setVisibility(View.GONE);
                            actionView.setVisibility(View.GONE);
                        }else {
                            addressView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_address_icon), null ,null ,null);
                            sexView.setVisibility(View.VISIBLE);
                            actionView.setVisibility(View.VISIBLE);
                        }
                        timeView.setText(data.optString("create_time"));
                        contentView.setText(data.optString("content"));
                        // Unlike the optString reads, getJSONObject and getInt throw when page or
                        // page_totalnum is missing, which lands in the catch and shows state 3.
                        totalCount = obj.getJSONObject("page").getInt("page_totalnum");
                        commentCountView.setText("" + totalCount);
                        goodsCount = data.optString("goods");
                        // is_gooded means the server already counts the like, so goods is shown as
                        // is; otherwise a like stored in likedGossipMap this session shows goods
                        // plus one.
                        if (data.optBoolean("is_gooded")) {
                            likeButton.setClickable(false);
                            likeButton.setImageResource(R.mipmap.gossip_fabulous_big_on_icon);
                            likeCountView.setText(goodsCount);
                        }else {
                            if ("true".equals(AppConfig.likedGossipMap.get(gossipId))) {
                                likeButton.setClickable(false);
                                likeButton.setImageResource(R.mipmap.gossip_fabulous_big_on_icon);
                                likeCountView.setText("" + (Integer.valueOf(goodsCount)+1));
                           }else {
                                likeButton.setClickable(true);
                                likeButton.setImageResource(R.mipmap.gossip_fabulous_big_off_icon);
                                likeCountView.setText(goodsCount);
                            }
                        }
                        // getJSONArray throws if comments is missing; the page's entries are
                        // appended after any already held.
                        JSONArray commentArray = data.getJSONArray("comments");
                        for (int i = 0 ; i < commentArray.length() ; i++) {
                            comments.put(commentArray.getJSONObject(i));
                        }
                        adapter.notifyDataSetChanged();
                        // Passes the current page, 15 and the size of this page so the list can
                        // decide whether more pages remain.
                        listView.checkEndOfList(pageNo, 15, commentArray.length());
                        if (comments != null && comments.length() > 0) {
                            noCommentLayout.setVisibility(View.GONE);
                        }else {
                            noCommentLayout.setVisibility(View.VISIBLE);
                        }
                        showLoadingState(2);
                    }else {
                        // 3: loading failed
                        if (CommonUtils.isNetworkConnected()) {
                            showLoadingState(3, obj.optString("msg"));
                        }else {
                            showLoadingState(3, "网络不给力，请检查后再试！");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showLoadingState(3);
                }
            }
        });
    }

    /**
     * Does nothing on a null object, so gossipType and flag keep their previous values (null at
     * first).
     */
    private void bindOtherData(JSONObject obj) {
        if (obj != null) {
            gossipType = obj.optString("gossip_type");
            // Type "0" hides the link; types "1" and "2" show it with a job or company label, and
            // other types show it with its layout text.
            seePositionView.setVisibility(gossipType.equals("0")? View.GONE: View.VISIBLE);
            if (gossipType.equals("1")) {
                seePositionView.setText("查看该职位");
            }else if (gossipType.equals("2")) {
                seePositionView.setText("查看该公司");
            }
            flag = obj.optString("flag");
        }
    }

    /**
     * Sends gossip_good; the response is parsed but not acted on, so the optimistic UI change made
     * by the caller stays either way.
     */
    private void likeGossip(String gossip_id) {
        if (!CommonUtils.isNetworkConnected()) {
            ToastUtils.showToast("网络不给力，请检查后重试");
            return;
        }
        requestParams.clear();
        requestParams.put("gossip_id", gossip_id);
        ApiClient.request(GossipDetailActivity.this, "gossip_good", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    new JSONObject(result).optBoolean("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the reply box for an existing comment; the sent text is added locally with the
     * target's name and content as the quoted reply, then posted with the target's comment_id.
     */
    private void showReplyDialog(final String commentId, final String toPhoto, final String toName, final String toContent) {
        final EditTextDialog dialog = new EditTextDialog(GossipDetailActivity.this, toName, commentId);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                return false;
            }
        });
        dialog.setListener(new EditTextDialog.SendListener() {
            @Override
            public void onSend(String content) {
                if (!CommonUtils.isNetworkConnected()) {
                    ToastUtils.showToast("网络不给力，请稍后在试");
                    return;
                }
                dialog.dismiss();
                uniqueIdCounter++;
                // toContent and toName become the entry's reply and reply_man fields, which the
                // row shows as "name:content" above the new text.
                addLocalComment(anonymousName, anonymousArea, "刚刚", toPhoto, content, toContent, toName, commentId, uniqueIdCounter);

                postReply(commentId, content, uniqueIdCounter);
                localCommentDelta++;
                commentCountView.setText("" + (totalCount + localCommentDelta));
                AppConfig.commentedGossips.put(gossipId, "true");
                AppConfig.commentCounts.put(gossipId, "" + (totalCount + localCommentDelta));
                hasCommented = true;
                try {
                    // Unlike a post on the gossip itself, this records the replied-to comment id
                    // in readMarks.
                    AppConfig.readMarks.put(commentId, "");
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds a local comment object and appends it to the end of comments through a full rebuild
     * into tempComments, then refreshes the list. The new entry starts with an empty comment_id
     * and the given unique_id, and is marked is_self so its row offers delete instead of reply.
     */
    private void addLocalComment(String anonymousName, String anonymousArea, String time, String anonymousPhoto,
                                 String content, String reply, String replyMan,String commentId, int uniqueId) {
        try {
            JSONObject newComment = new JSONObject();
            newComment.put("name", anonymousName);
            newComment.put("area_name", anonymousArea);
            newComment.put("create_time", time);
            newComment.put("reply", reply);
            newComment.put("photo", anonymousPhoto);
            newComment.put("content", content);
            newComment.put("reply_man", replyMan);
            // Empty until gossip_reply succeeds; postReply then stores the server id on the copy
            // kept in localComments.
            newComment.put("comment_id", "");
            newComment.put("unique_id", uniqueId);
            // is_self true makes the adapter show the delete icon and hide report for this row.
            newComment.put("is_self", true);
            newComment.put("sex", personSex);

            // tempComments is set to null at the end of each call, so it is recreated here on
            // every call after the first.
            if (tempComments == null) {
                tempComments = new JSONArray();
            }
            // Kept in localComments too, so findCommentId can later find the server id by
            // unique_id.
            localComments.put(newComment);

            for (int i = 0 ; i < comments.length();i++) {
                JSONObject comment = comments.getJSONObject(i);
                String commentUniqueId = comment.optString("unique_id");
                for (int j = 0 ; j < localComments.length() ; j++) {
                    JSONObject localComment = localComments.getJSONObject(j);
                    String localUniqueId = localComment.optString("unique_id");
                    String localCommentId = localComment.optString("comment_id");
                    if (!TextUtils.isEmpty(commentUniqueId) && TextUtils.isEmpty(localUniqueId) &&
                            !TextUtils.isEmpty(localCommentId) && commentUniqueId.equals(localUniqueId)) {
                        comment.put("comment_id", localCommentId);
                    }
                }
                // Every existing comment is copied in its original order before the new entry is
                // added last.
                tempComments.put(comment);
            }
            tempComments.put(newComment);
            comments = null;
            comments = new JSONArray();
            // comments now points at the rebuilt array; tempComments is released so the next call
            // starts a fresh one.
            comments = tempComments;
            tempComments = null;
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the comment with the anonymous identity and the local unique_id; the server echoes
     * unique_id back so the right local entry can be linked. On failure or unreadable JSON, the
     * local entry is removed by unique_id and the count drops again.
     */
    private void postReply(final String commentId, final String content, final int uniqueId) {
        requestParams.clear();
        requestParams.put("gossip_id", gossipId);
        requestParams.put("comment_id", commentId);
        requestParams.put("content", content);
        requestParams.put("name", anonymousName);
        requestParams.put("area_id", anonymousAreaId);
        requestParams.put("photo", anonymousPhoto);
        requestParams.put("unique_id", "" + uniqueId);
        ApiClient.request(GossipDetailActivity.this, "gossip_reply", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.optBoolean("success")) {
                        // Both ids come from data; each localComments entry with the echoed
                        // unique_id gets the server comment_id, e.g. unique_id "3" gets comment_id
                        // "881".
                        String serverCommentId = obj.optJSONObject("data").optString("comment_id");
                        String serverUniqueId = obj.optJSONObject("data").optString("unique_id");
                        for (int i = 0 ; i < localComments.length(); i++) {
                            JSONObject localComment = localComments.optJSONObject(i);
                            if (localComment.optString("unique_id").equals(serverUniqueId)) {
                                localComment.put("comment_id", serverCommentId);
                            }
                        }
                        ToastUtils.showToast("回复成功");
                        hideKeyboard();
                    } else {
                        ToastUtils.showToast(obj.optString("msg"));
                        // Rolls back the optimistic add: removes the entry with this unique_id
                        // from comments and lowers localCommentDelta.
                        removeComment("", "" + uniqueId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    removeComment("", "" + uniqueId);
                }
            }
        });
    }

    /**
     * Sends gossip_comment_good for one comment; the adapter has already updated the row and the
     * stored goods_num and can_good, and the response is not acted on.
     */
    private void likeComment(String commentId) {
        requestParams.clear();
        requestParams.put("gossip_id", gossipId);
        requestParams.put("comment_id", commentId);
        ApiClient.request(GossipDetailActivity.this, "gossip_comment_good", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    new JSONObject(result).optBoolean("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes the whole post; on success it returns the deleted gossip_id as the result and
     * finishes, otherwise it shows the server message and stays.
     */
    private void deleteGossip(final String gossipId) {
        requestParams.clear();
        requestParams.put("gossip_id", gossipId);
        ApiClient.request(GossipDetailActivity.this, "gossip_delete", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.optBoolean("success")) {
                        ToastUtils.showToast("删除成功");
                        Intent data = new Intent();
                        data.putExtra("gossip_id", gossipId);
                        setResult(RESULT_OK, data);
                        finish();
                    }else {
                        ToastUtils.showToast(obj.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks for confirmation, then deletes by server id when one is known. Local entries have an
     * empty comment_id, so their id is looked up in localComments by unique_id. When no server id
     * exists yet, the entry is only removed from the list.
     */
    private void confirmDeleteComment(final String commentId, final String uniqueId) {
        final CommonHintDialog hintDialog = new CommonHintDialog(this, "是否要删除该条评论?");
        hintDialog.setCanceledOnTouchOutside(false);
        hintDialog.show();
        hintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                if (TextUtils.isEmpty(commentId)) {
                    String localCommentId = findCommentId(uniqueId);
                    if (!TextUtils.isEmpty(localCommentId)) {
                        deleteComment(localCommentId);
                    }else {
                        removeComment("", uniqueId);
                    }
                }else {
                    deleteComment(commentId);
                }
            }

            @Override
            public void onCancel() {}
        });
    }

    /**
     * Scans localComments for the given unique_id and returns that entry's comment_id; the last
     * match wins, and the result is an empty string when the id is blank, nothing matches or the
     * reply has not been confirmed.
     */
    private String findCommentId(String uniqueId) {
        String commentId = "";
        try {
            if (!TextUtils.isEmpty(uniqueId) && !TextUtils.isEmpty(localComments.toString()) &&  localComments.length() > 0) {
                for (int i = 0 ; i < localComments.length() ; i++) {
                    JSONObject localComment = localComments.getJSONObject(i);
                    if (localComment.optString("unique_id").equals(uniqueId)) {
                        commentId = localComment.optString("comment_id");
                    }
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return commentId;
    }

    /**
     * Rebuilds comments without the entries matching commentId, or, when commentId is empty,
     * without those matching uniqueId. When both are empty nothing is kept and the list becomes
     * empty. Each call lowers localCommentDelta by one, whatever was removed, and updates the
     * shown count, the AppConfig maps and hasDeleted.
     */
    private void removeComment(String commentId, String uniqueId) {
        try {
            JSONArray keptComments = new JSONArray();
            // A non-empty commentId takes priority; uniqueId is only used when commentId is empty.
            if (!TextUtils.isEmpty(commentId)) {
                for (int i = 0 ; i < comments.length(); i++) {
                    JSONObject comment = comments.getJSONObject(i);
                    if (!comment.optString("comment_id").equals(commentId)) {
                        keptComments.put(comment);
                    }
                }
            }else if (!TextUtils.isEmpty(uniqueId)) {
                for (int i = 0 ; i < comments.length() ; i++) {
                    JSONObject comment = comments.getJSONObject(i);
                    if (!comment.optString("unique_id").equals(uniqueId)) {
                        keptComments.put(comment);
                    }
                }
            }
            // Copies the kept entries into a fresh array, so the adapter sees the new list on the
            // next notifyDataSetChanged.
            comments = null;
            comments = new JSONArray();
            for (int i = 0 ; i < keptComments.length() ; i++) {
                comments.put(keptComments.getJSONObject(i));
            }
            if (comments != null && comments.length() > 0) {
                noCommentLayout.setVisibility(View.GONE);
            } else {
                noCommentLayout.setVisibility(View.VISIBLE);
            }
            // For example, a server total of 10 with one local post (delta 1) becomes delta 0
            // after one removal, so 10 is shown and saved.
            localCommentDelta--;
            commentCountView.setText(""+(totalCount + localCommentDelta));
            AppConfig.commentedGossips.put(gossipId, "true");
            AppConfig.commentCounts.put(gossipId, "" + (totalCount+localCommentDelta));
            hasDeleted = true;
            adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends gossip_deletecomment with only the comment id; the row is removed by removeComment on
     * success, and on failure the server message is shown and the list is unchanged.
     */
    private void deleteComment(final String commentId) {
        requestParams.clear();
        requestParams.clear();
        requestParams.put("comment_id", commentId);
        ApiClient.request(GossipDetailActivity.this, "gossip_deletecomment", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                JSONObject obj = null;
                try {
                    obj = new JSONObject(result);
                    if (obj.optBoolean("success")) {
                        ToastUtils.showToast("删除成功");
                        removeComment(commentId, "");
                    }else {
                        ToastUtils.showToast(obj.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Caches the row's child views on the row itself through setTag, so recycled rows skip
     * findViewById.
     */
    class ViewHolder {
        ImageView photo;
        ImageView topIcon;
        TextView nameText;
        TextView addressText;
        TextView timeText;
        TextView toReplyMsgText;
        TextView replyMsgText;
        TextView sexText;
        TextView likeText;
        TextView reportText;
        LinearLayout sexAndAddressLayout;
        ImageView replyActionIcon;
    }

    /**
     * Reads the activity's comments array by position on each call, so it reflects whatever array
     * comments currently points to.
     */
    class CommentAdapter extends BaseAdapter {
        private Context context;

        public CommentAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Live length of comments, so removals and local adds show up after
            // notifyDataSetChanged.
            return comments.length();
        }

        @Override
        public Object getItem(int position) {
            // Items are read straight from comments in getView, so this returns null instead of
            // the JSON object.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;
            try {
                // A recycled row already carries its ViewHolder from an earlier inflate; new rows
                // are inflated and tagged once.
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                }else {
                    view = LayoutInflater.from(context).inflate(R.layout.activity_bagua_replay_item, null);
                    holder = new ViewHolder();
                    holder.photo = (ImageView) view.findViewById(R.id.bagua_user_photo);
                    holder.topIcon = (ImageView) view.findViewById(R.id.iv_top);
                    holder.nameText = (TextView) view.findViewById(R.id.bagua_user_name);
                    holder.addressText = (TextView) view.findViewById(R.id.tv_userAddress);
                    holder.timeText = (TextView) view.findViewById(R.id.bagua_time);
                    holder.replyActionIcon = (ImageView) view.findViewById(R.id.iv_replayOrDelete);
                    holder.toReplyMsgText = (TextView) view.findViewById(R.id.to_bagua_replay_msg);
                    holder.replyMsgText = (TextView) view.findViewById(R.id.bagua_replay_msg);
                    holder.sexText = (TextView) view.findViewById(R.id.tv_userSex);
                    holder.sexAndAddressLayout = (LinearLayout) view.findViewById(R.id.ll_sexAndAddress);
                    holder.likeText = (TextView) view.findViewById(R.id.tv_dianZanComment);
                    holder.reportText = (TextView) view.findViewById(R.id.tv_report);
                    view.setTag(holder);
                }

                // optJSONObject and optString give empty strings for missing fields, so local
                // entries without person_id or goods_num still bind.
                final JSONObject obj = comments.optJSONObject(position);
                final String commentId = obj.optString("comment_id");
                final String name = obj.optString("name");
                final String personId = obj.optString("person_id");
                final String areaName = obj.optString("area_name");
                final String createTime = obj.optString("create_time");
                String reply = obj.optString("reply");
                final String photo = obj.optString("photo");
                final String replyMan = obj.optString("reply_man");
                final String replyContent = obj.optString("content");
                final String uniqueId = obj.optString("unique_id");
                final boolean isSelf = obj.optBoolean("is_self");
                // The user's own comments show the delete icon and no report link; other comments
                // show the reply icon and the report link.
                if (isSelf){
                    holder.replyActionIcon.setImageResource(R.mipmap.gossip_delete_icon);
                    holder.reportText.setVisibility(View.GONE);
                }else {
                    holder.replyActionIcon.setImageResource(R.mipmap.gossip_reply_item_icon);
                    holder.reportText.setVisibility(View.VISIBLE);
                }
                String sex = obj.optString("sex");
                String canGood = obj.optString("can_good");
                final String goodsNum = obj.optString("goods_num");
                // A goods_num of "0" shows no number; any other value, including empty, is shown
                // as is.
                holder.likeText.setText(goodsNum.equals("0")? "" : goodsNum);
                // can_good "0" means already liked: the filled icon and base color are shown and
                // the like control is disabled.
                if (canGood.equals("0")) {
                    holder.likeText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_fabulous_on_icon), null ,null ,null);
                    holder.likeText.setTextColor(getResources().getColor(R.color.base_color));
                    holder.likeText.setEnabled(false);
                }else {
                    holder.likeText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_fabulous_off_icon), null ,null ,null);
                    holder.likeText.setTextColor(getResources().getColor(R.color.color_999999));
                    holder.likeText.setEnabled(true);
                }
                // As for the post, a missing sex falls back to "1" and the male label.
                if (TextUtils.isEmpty(sex)) {
                    sex = "1";
                }
                if (!sex.equals("1")) {
                    holder.sexText.setText("女");
                    holder.sexText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_female_icon), null ,null ,null );
                }else {
                    holder.sexText.setText("男");
                    holder.sexText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_male_icon), null ,null ,null );
                }
                // Adds the comment id to readMarks only when it is not there yet, keeping any
                // value already stored.
                if (AppConfig.readMarks.get(commentId) == null) {
                    AppConfig.readMarks.put(commentId, "");
                }
                holder.nameText.setText(name);
                // person_id "-1": badge after the name, default head image, no sex/address or report
                if (!personId.equals("-1")) {
                    ImageLoader.getInstance().display(GossipDetailActivity.this, photo, holder.photo, R.mipmap.morentouxiangx1);
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null ,null);
                }else {
                    holder.sexAndAddressLayout.setVisibility(View.GONE);
                    holder.reportText.setVisibility(View.GONE);
                    holder.nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.gossip_huibo_img) ,null);
                    holder.photo.setImageResource(R.mipmap.gossip_head_img);
                }

                // An is_top of "1" shows the top marker; any other value hides it.
                holder.topIcon.setVisibility(obj.optString("is_top").equals("1") ? View.VISIBLE : View.GONE);
                if (!TextUtils.isEmpty(areaName)) {
                    holder.addressText.setText(areaName);
                    holder.addressText.setVisibility(View.VISIBLE);
                }else {
                    holder.addressText.setVisibility(View.GONE);
                }
                holder.timeText.setText(createTime);
                // A non-empty reply shows the quoted text as "reply_man:reply" above the comment.
                if (!TextUtils.isEmpty(reply)) {
                    holder.toReplyMsgText.setVisibility(View.VISIBLE);
                    holder.toReplyMsgText.setText(replyMan + ":" + reply);
                } else {
                    holder.toReplyMsgText.setVisibility(View.GONE);
                }
                // Opens the report screen for this comment, with the post id as context.
                holder.reportText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("which", "comment");
                        params.put("gossip_id", gossipId);
                        params.put("comment_id", commentId);
                        CommonUtils.launchActivityWithParams(GossipDetailActivity.this, GossipReportActivity.class, params);
                    }
                });
                // Likes a comment optimistically: the icon, the count and the enabled state change
                // at once, and the JSON entry is updated before likeComment is sent.
                holder.likeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!CommonUtils.isNetworkConnected()) {
                            ToastUtils.showToast("网络不给力，请检查后再试！");
                            return;
                        }
                        holder.likeText.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_fabulous_on_icon), null ,null ,null);
                        // An empty goods_num counts as 0, so the first like shows 1; "4" becomes
                        // 5.
                        int newGoodsNum = Integer.valueOf(TextUtils.isEmpty(goodsNum) ? "0" : goodsNum) + 1;
                        holder.likeText.setText(""+ newGoodsNum);
                        try {
                            // Written back into the JSON so a recycled or rebound row still shows
                            // the liked state and count.
                            comments.optJSONObject(position).put("goods_num", ""+newGoodsNum);
                            comments.optJSONObject(position).put("can_good", "0");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        holder.likeText.setTextColor(getResources().getColor(R.color.base_color));
                        holder.likeText.setEnabled(false);
                        likeComment(commentId);
                    }
                });
                holder.replyMsgText.setText(replyContent);
                // Same behavior as a tap on the row: own comments go to delete confirmation,
                // others open the reply box.
                holder.replyActionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSelf) {
                            confirmDeleteComment(commentId, uniqueId);
                        }else {
                            // The icon and a tap on the row both pass the user's own anonymous
                            // photo as the new entry's photo.
                            showReplyDialog(commentId, anonymousPhoto, name, replyContent);
                        }
                    }
                });
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isSelf) {
                            confirmDeleteComment(commentId, uniqueId);
                        }else {
                            showReplyDialog(commentId, anonymousPhoto, name, replyContent);
                        }
                    }
                });
            } catch (Exception e) {
                // Any binding failure is only logged, and the row is returned as far as it was
                // bound.
                e.printStackTrace();
            }
            return view;
        }
    }
}
