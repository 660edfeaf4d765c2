/*
 * Landscape screen that lists in/out port statistics for the current user between two dates. The
 * two date TextViews hold the query state: each request reads their text, both start at today, and
 * choosing a date in either picker or pulling to refresh sends the query again. The results
 * replace the adapter's list, and a layout is set to show when the list is empty.
 */
package com.company.project.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.company.project.R;
import com.company.project.adapter.InAndOutSearchAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultListJson;
import com.company.project.model.InOutPortSearch;
import com.company.project.utils.DateUtils;
import com.company.project.view.NToast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InAndOutSearchActivity extends BaseActivity implements View.OnClickListener, OnTimeSelectListener {
    /**
     * Built on first tap and then reused for later taps.
     */
    TimePickerView pvStartTime, pvEndTime;
    private TextView tv_start_time, tv_end_time;
    private RecyclerView rv_list;
    private SwipeRefreshLayout mRefresh;
    private InAndOutSearchAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 用带有"ore"标记的新Bundle代替保存的状态
        Bundle bundle = new Bundle();
        bundle.putString("ore","1");
        super.onCreate(bundle);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 手动设置为横屏
        setContentView(R.layout.activity_in_and_out_search);
        initView();
    }

    private void initView() {
        setTitle("进出港查询");

        rv_list = (RecyclerView) findViewById(R.id.rv_list);
        tv_start_time = (TextView) findViewById(R.id.tv_start_time);
        tv_end_time = (TextView) findViewById(R.id.tv_end_time);
        tv_start_time.setOnClickListener(this);
        tv_end_time.setOnClickListener(this);
        // The "yyyy-MM-dd" text is what the picker parses and what the query extends with times of
        // day.
        String nowTime = DateUtils.getNowTime("yyyy-MM-dd");
        tv_start_time.setText(nowTime);
        tv_end_time.setText(nowTime);

        mRefresh = (SwipeRefreshLayout) findViewById(R.id.refresh);
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.setAdapter(mAdapter = new InAndOutSearchAdapter());

        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
                // The spinner is turned off as soon as the request is started, not when the reply
                // arrives.
                mRefresh.setRefreshing(false);
            }
        });

        mAdapter.setEmptyView(R.layout.view_empty, rv_list);

        loadData();
    }

    private void loadData() {
        // Code 44 is the only request this screen sends and handles.
        request(44);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == 44) {//进出港统计
            // The dates are widened to whole days, 00:00:00 on the start date to 23:59:59 on the
            // end date, so equal dates cover that single day. The current user's register flag is
            // added as logUserReg.
            String url = "LocationService/api.Servlet?method=CountPorts&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() +
                    "&startTime=" + tv_start_time.getText().toString() + " 00:00:00&endTime=" + tv_end_time.getText().toString() + " 23:59:59"
                    + "&logUserReg=" + JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag();
            return mRequestManager.postResultListSync(url, "", InOutPortSearch.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object object) {
        try {
            super.onSuccess(requestCode, object);
            if (requestCode == 44) {
                ResultListJson mResultJson = (ResultListJson) object;
                if (mResultJson.getCode() == 0) {
                    List<InOutPortSearch> list = (List<InOutPortSearch>) mResultJson.getData();
                    // The whole list is replaced. On an error code the message is shown and the
                    // old list stays.
                    mAdapter.setNewData(list);
                } else {
                    NToast.shortToast(this, mResultJson.getMessage());
                }
            }
        } catch (Exception e) {
            NToast.shortToast(this, e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_start_time) {//选择开始日期
            if (pvStartTime == null) {
                // The type flags enable year, month and day and disable hour, minute and second,
                // giving a date-only picker shown over the content view.
                pvStartTime = new TimePickerBuilder(mContext, this).setType(new boolean[]{true, true, true, false, false, false}).
                        setDecorView((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).build();
            }
            // The picker opens at the date currently in the field, parsed with the same pattern
            // used to write it.
            Date date = DateUtils.stToDate(tv_start_time.getText().toString(), "yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            pvStartTime.setDate(calendar);
            // The tapped view is passed here and comes back as v in onTimeSelect, so one listener
            // serves both pickers.
            pvStartTime.show(view);
        } else if (view.getId() == R.id.tv_end_time) {//选择结束日期
            if (pvEndTime == null) {
                pvEndTime = new TimePickerBuilder(mContext, this).setType(new boolean[]{true, true, true, false, false, false}).
                        setDecorView((ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content)).build();
            }
            Date date = DateUtils.stToDate(tv_end_time.getText().toString(), "yyyy-MM-dd");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            pvEndTime.setDate(calendar);
            pvEndTime.show(view);
        }
    }

    @Override
    public void onTimeSelect(Date date, View v) {
        if (v instanceof TextView) {
            ((TextView) v).setText(DateUtils.dateToStrLong(date, "yyyy-MM-dd"));
            // The picked date is written to whichever field opened the picker, and the query runs
            // again with the new range.
            loadData();
        }
    }

}
