/*
 * Loads notices of one type from the server in pages of pageRow and opens a tapped one in a detail
 * panel laid over the list. Each network step goes through request with a request code.
 * doInBackground builds the server call for that code from the user id, type, page or notice id,
 * and onSuccess or onFailure then updates the list, the open notice's row or the reply dialog. The
 * notice field links the steps: showDetail sets it, openAppendix and the reply read it, and back
 * clears it. pageNum counts the pages already shown and moves only when a page arrives.
 */
package com.company.project.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.AppendixAdapter;
import com.company.project.adapter.NoticeListAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.dialog.ImageShowDialog;
import com.company.project.dialog.NoticeReplyDialog;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.Appendix;
import com.company.project.model.jimimodel.Notice;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知公告、政策法规、文书：the notices of one type, newest first, with pull-to-refresh and
 * load-more. Opening one marks it read (GetMsgType's TZLX count falls) and shows its text and
 * attachments: images in ImageShowDialog, other files in TBSActivity. The reply button sends a
 * reply through NoticeReplyDialog.
 */
public class NoticeListActivity extends BaseActivity implements View.OnClickListener, BaseQuickAdapter.RequestLoadMoreListener {

    /**
     * These values are sent to the server as type in GetNotices. An extra other than 2 or 3 titles
     * the screen 通知公告 but is still sent as given.
     */
    public static final int PARAM_TYPE_NOTICE = 1;//通知公告
    public static final int PARAM_TYPE_POLICY = 2;//政策法规
    public static final int PARAM_TYPE_INSTRUMENT = 3;//文书
    private static final String PARAM_TYPE = "type";

    private int type;
    /**
     * pageNum is the last page shown, and it is 1 after a refresh. pageRow is both the page size
     * asked for and the threshold that marks the last page.
     */
    private int pageNum = 1, pageRow = 10;
    private SwipeRefreshLayout mRefresh;
    private RecyclerView rv_list;
    private NoticeListAdapter mAdapter;
    private View ll_detail;
    private TextView tv_notice_title, tv_notice_time, tv_notice_content;
    private AppendixAdapter appendixAdapter;
    /**
     * Set by showDetail and cleared when back closes the panel. openAppendix and the reply request
     * both read it, so they need a notice to be open.
     */
    private Notice notice;//打开的通知
    /**
     * Kept so that onSuccess can dismiss the dialog once the server accepts the reply. Each tap on
     * the reply button makes a new dialog.
     */
    private NoticeReplyDialog replyDialog;

    /**
     * The type goes in as an int extra; onCreate falls back to PARAM_TYPE_NOTICE when the extra is
     * missing.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent(context, NoticeListActivity.class);
        intent.putExtra(PARAM_TYPE, type);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_list);
        type = getIntent().getIntExtra(PARAM_TYPE, PARAM_TYPE_NOTICE);
        if (type == PARAM_TYPE_POLICY) {
            setTitle("政策法规");
        } else if (type == PARAM_TYPE_INSTRUMENT) {
            setTitle("文书");
        } else {
            setTitle("通知公告");
        }
        initView();
    }

    private void initView() {
        mRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new NoticeListAdapter();
        rv_list.setAdapter(mAdapter);
        // Scrolling near the end calls onLoadMoreRequested, which asks for page pageNum + 1.
        mAdapter.setOnLoadMoreListener(this, rv_list);
        mAdapter.setEmptyView(R.layout.view_empty, rv_list);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                showDetail(mAdapter.getItem(position));
            }
        });
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull asks for page 1 again; onSuccess replaces the rows and resets pageNum.
                request(CommConstants.NET_GET_NOTICES_REFRESH);
            }
        });

        ll_detail = findViewById(R.id.ll_detail);
        tv_notice_title = (TextView) findViewById(R.id.tv_notice_title);
        tv_notice_time = (TextView) findViewById(R.id.tv_notice_time);
        tv_notice_content = (TextView) findViewById(R.id.tv_notice_content);
        RecyclerView rv_appendix = (RecyclerView) findViewById(R.id.rv_appendix);
        rv_appendix.setLayoutManager(new LinearLayoutManager(this));
        appendixAdapter = new AppendixAdapter();
        rv_appendix.setAdapter(appendixAdapter);
        appendixAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                openAppendix(appendixAdapter.getItem(position));
            }
        });
        findViewById(R.id.btn_reply).setOnClickListener(this);

        // Only the first load and a reply show LoadDialog; pulls and load-more don't.
        LoadDialog.show(this);
        request(CommConstants.NET_GET_NOTICES_REFRESH);
    }

    @Override
    public void onLoadMoreRequested() {
        request(CommConstants.NET_GET_NOTICES_LOADMORE);
    }

    /**
     * Shows the notice over the list and tells the server it was read.
     */
    private void showDetail(Notice item) {
        notice = item;
        tv_notice_title.setText(item.getTitle());
        tv_notice_time.setText(item.getSendDate());
        tv_notice_content.setText(item.getContent());
        // A notice without attachments gets an empty list, so the panel doesn't keep the
        // attachments of the notice opened before it.
        appendixAdapter.setNewData(item.getAppendix() == null ? new ArrayList<Appendix>() : item.getAppendix());
        ll_detail.setVisibility(View.VISIBLE);
        // The notice id goes through request as its string argument and reaches doInBackground as
        // id for ReadNotice.
        request(item.getNoticeId(), CommConstants.NET_READ_NOTICE);
    }

    /**
     * Images open in the image pager at this one, among the notice's images; other files in the
     * file viewer.
     */
    private void openAppendix(Appendix appendix) {
        if (isImage(appendix.getUrl())) {
            List<String> images = new ArrayList<>();
            // Gathers the notice's image attachments in their order so the pager can swipe through
            // all of them. For example, with a.jpg, b.pdf and c.png, opening c.png starts at index
            // 1 of [a.jpg, c.png]. With duplicate URLs, indexOf starts at the first one.
            for (Appendix a : notice.getAppendix()) {
                if (isImage(a.getUrl())) {
                    images.add(a.getUrl());
                }
            }
            new ImageShowDialog(this, images.indexOf(appendix.getUrl()), images).show();
        } else {
            // Non-image files go to TBSActivity with the notice id, the file name and the URL.
            TBSActivity.show(this, notice.getNoticeId(), appendix.getName(), appendix.getUrl());
        }
    }

    private boolean isImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // Lower-casing makes the check ignore case, so photo.JPG counts; the extension must come
        // at the very end of the URL.
        String name = url.toLowerCase();
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".bmp");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_reply) {
            // The listener shows LoadDialog and sends the text; onSuccess dismisses the dialog
            // once the server returns code 0.
            replyDialog = new NoticeReplyDialog(this, new NoticeReplyDialog.OnCloseListener() {
                @Override
                public void onReply(Dialog dialog, String content) {
                    LoadDialog.show(NoticeListActivity.this);
                    request(content, CommConstants.NET_NOTICE_REPLY);
                }
            });
            replyDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // The open notice closes back to the list first.
        if (ll_detail.getVisibility() == View.VISIBLE) {
            ll_detail.setVisibility(View.GONE);
            // With notice cleared, the reply and attachment paths have no notice until another row
            // is tapped.
            notice = null;
            return;
        }
        super.onBackPressed();
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        // The account in use, read again for every request.
        String userId = JiMiUserManager.getInstance().getCurrentUseUserId();
        if (requestCode == CommConstants.NET_GET_NOTICES_REFRESH || requestCode == CommConstants.NET_GET_NOTICES_LOADMORE) {
            // A refresh always asks for page 1. A load-more asks for the page after the last one
            // shown: with pageNum 3 it asks for page 4, and pageNum stays 3 until that page
            // arrives, so a failed page is asked for again.
            int page = requestCode == CommConstants.NET_GET_NOTICES_REFRESH ? 1 : pageNum + 1;
            String url = "LocationService/api.Servlet?method=GetNotices&userId=" + userId + "&type=" + type + "&pageNum=" + page + "&pageRow=" + pageRow;
            return mRequestManager.getResultListSync(url, Notice.class);
        } else if (requestCode == CommConstants.NET_READ_NOTICE) {
            String url = "LocationService/api.Servlet?method=ReadNotice&userId=" + userId + "&noticeId=" + id;
            // The server's reply carries the notice's updated read flag and count, which onSuccess
            // applies to its row.
            return mRequestManager.getResultSync(url, Notice.class);
        } else if (requestCode == CommConstants.NET_NOTICE_REPLY) {
            // The reply is free text, so it goes in a form body rather than the query.
            Map<String, String> params = new HashMap<>();
            params.put("userId", userId);
            // Reads the open notice, so a reply needs showDetail to have run and back not to have
            // cleared it since.
            params.put("noticeId", notice.getNoticeId());
            params.put("content", id);
            return mRequestManager.postResultSyncForm("LocationService/api.Servlet?method=ReplyNotice", params, String.class);
        }
        // Any other request code goes to BaseActivity's handling.
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        try {
            // Any exception below, such as a result of the wrong type or a null data list, lands
            // in the catch and shows as a toast.
            super.onSuccess(requestCode, result);
            if (requestCode == CommConstants.NET_GET_NOTICES_REFRESH || requestCode == CommConstants.NET_GET_NOTICES_LOADMORE) {
                mRefresh.setRefreshing(false);
                ResultListJson json = (ResultListJson) result;
                if (json.getCode() == 0) {
                    List<Notice> data = json.getData();
                    // A refresh replaces the rows and resets pageNum; a load-more appends its rows
                    // and moves pageNum on by one.
                    if (requestCode == CommConstants.NET_GET_NOTICES_REFRESH) {
                        pageNum = 1;
                        mAdapter.setNewData(data);
                    } else {
                        pageNum++;
                        mAdapter.addData(data);
                        mAdapter.loadMoreComplete();
                    }
                    //是否加载完所有数据
                    if (pageRow > data.size()) {
                        // A page shorter than pageRow is taken as the last one. With pageRow 10, a
                        // page of 7 rows ends load-more, while exactly 10 rows leave it on, and
                        // the next request may then return none.
                        mAdapter.loadMoreEnd();
                    }
                } else {
                    // A refresh brings load-more back.
                    mAdapter.loadMoreEnd();
                    NToast.shortToast(this, json.getMessage());
                }
            } else if (requestCode == CommConstants.NET_READ_NOTICE) {
                ResultJson json = (ResultJson) result;
                if (json.getCode() == 0) {
                    // The row of the notice takes the read flag and count the server now holds.
                    Notice read = (Notice) json.getData();
                    List<Notice> data = mAdapter.getData();
                    // Every row with that id is updated and redrawn, not just the first.
                    for (int i = 0; i < data.size(); i++) {
                        if (TextUtils.equals(data.get(i).getNoticeId(), read.getNoticeId())) {
                            data.get(i).setReadFlag(read.getReadFlag());
                            data.get(i).setTimes(read.getTimes());
                            mAdapter.notifyItemChanged(i);
                        }
                    }
                } else {
                    NToast.shortToast(this, json.getMessage());
                }
            } else if (requestCode == CommConstants.NET_NOTICE_REPLY) {
                ResultJson json = (ResultJson) result;
                if (json.getCode() == 0) {
                    NToast.shortToast(this, "回复成功");
                    if (replyDialog != null) {
                        replyDialog.dismiss();
                    }
                } else {
                    NToast.shortToast(this, json.getMessage());
                }
            }
        } catch (Exception e) {
            NToast.shortToast(this, e.getMessage());
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object error) {
        super.onFailure(requestCode, state, error);
        if (requestCode == CommConstants.NET_GET_NOTICES_REFRESH || requestCode == CommConstants.NET_GET_NOTICES_LOADMORE) {
            // Stops the pull spinner, whichever of the two list requests failed.
            mRefresh.setRefreshing(false);
            // Asking again at once would repeat the failure; a refresh brings load-more back.
            mAdapter.loadMoreEnd();
        }
    }
}
