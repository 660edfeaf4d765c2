/*
 * Shows a landscape, unpaged list of the current user's catch records between two dates, and both
 * dates default to today. Opening the screen, picking either date, or swiping to refresh reruns
 * the same request. doInBackground reads the two date texts at request time, and onSuccess
 * replaces the whole list with the result.
 */
package com.company.project.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.CatchesSearchAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultListJson;
import com.company.project.model.FishCatchs;
import com.company.project.utils.DateUtils;
import com.company.project.view.NToast;

import java.util.Calendar;
import java.util.Date;

/**
 * Description：渔获物查询
 */
public class CatchesSearchActivity extends BaseActivity implements View.OnClickListener, OnTimeSelectListener {
    TimePickerView pvStartTime;
    TimePickerView pvEndTime;
    private CatchesSearchAdapter mAdapter;
    private RecyclerView rv_list;
    private TextView tv_start_time;
    private TextView tv_end_time;
    private SwipeRefreshLayout mRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate receives a fresh bundle holding "ore"="1" in place of savedInstanceState,
        // so any saved state is not passed on.
        Bundle bundle = new Bundle();
        bundle.putString("ore","1");
        super.onCreate(bundle);
        //将竖屏热切换成横屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_catches_search);
        this.initView();
    }

    private void initView() {
        this.setTitle("当日渔获物查询");
        rv_list = findViewById(R.id.rv_list);
        tv_start_time = findViewById(R.id.tv_start_time);
        tv_end_time = findViewById(R.id.tv_end_time);
        tv_start_time.setOnClickListener(this);
        tv_end_time.setOnClickListener(this);
        // Both fields start on today, so the first query covers one whole day.
        String now = DateUtils.getNowTime("yyyy-MM-dd");
        tv_start_time.setText(now);
        tv_end_time.setText(now);
        mRefresh = findViewById(R.id.refresh);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new CatchesSearchAdapter();
        rv_list.setAdapter(mAdapter);
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
                // The spinner is hidden right after the request is started, before any data has
                // arrived.
                mRefresh.setRefreshing(false);
            }
        });
        //设置RecyclerView的空布局
        mAdapter.setEmptyView(R.layout.view_empty, rv_list);
        loadData();
    }

    private void loadData() {
        request(CommConstants.NET_GET_FISH_CATCHS);
    }

    @Override
    public Object doInBackground(int what, String method) throws Exception {
        if (what == CommConstants.NET_GET_FISH_CATCHS) {
            // The dates shown on screen are widened to whole days, from 00:00:00 on the start date
            // to 23:59:59 on the end date.
            String url = "LocationService/api.Servlet?method=GetFishCatchs&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() +
                    "&startTime=" + tv_start_time.getText().toString() + " 00:00:00&endTime=" + tv_end_time.getText().toString() + " 23:59:59";
            return mRequestManager.postResultListSync(url, "", FishCatchs.class);
        }
        return super.doInBackground(what, method);
    }

    @Override
    public void onSuccess(int what, Object result) {
        // The try covers the base call and the cast, so any exception here becomes a toast showing
        // its message.
        try {
            super.onSuccess(what, result);
            if (what == CommConstants.NET_GET_FISH_CATCHS) {
                ResultListJson json = (ResultListJson) result;
                if (json.getCode() == 0) {
                    // Each result replaces the whole list, since this query is not paged.
                    mAdapter.setNewData(json.getData());
                } else {
                    NToast.shortToast(this, json.getMessage());
                }
            }
        } catch (Exception e) {
            NToast.shortToast(this, e.getMessage());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_start_time) {
            // Each picker is built once on first click and shows only year, month and day. Both
            // pickers report back to this activity's onTimeSelect.
            if (pvStartTime == null) {
                pvStartTime = new TimePickerBuilder(mContext, this)
                        .setType(new boolean[]{true, true, true, false, false, false}).build();
            }
            // The picker opens on the date currently shown in the field.
            Date date = DateUtils.stToDate(tv_start_time.getText().toString(), "yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            pvStartTime.setDate(calendar);
            pvStartTime.show(v);
        } else if (v.getId() == R.id.tv_end_time) {
            if (pvEndTime == null) {
                pvEndTime = new TimePickerBuilder(mContext, this)
                        .setType(new boolean[]{true, true, true, false, false, false}).build();
            }
            Date date = DateUtils.stToDate(tv_end_time.getText().toString(), "yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            pvEndTime.setDate(calendar);
            pvEndTime.show(v);
        }
    }

    @Override
    public void onTimeSelect(Date date, View v) {
        // v is the field the picker was shown for, so only that field changes before the list
        // reloads.
        if (v instanceof TextView) {
            ((TextView) v).setText(DateUtils.dateToStrLong(date, "yyyy-MM-dd"));
            loadData();
        }
    }
}
