/*
 * Searches devices by keyword and acts on each result. Each edit of the search box restarts a
 * one-second timer. When the timer fires, request(69) runs the 69 branch of doInBackground, which
 * saves the keyword to a history list in shared preferences (key "home_search", newest first, at
 * most ten entries), shows the result list and fetches matching devices; onSuccess then loads them
 * into the device adapter. Tapping the box shows the history panel instead, and picking an entry
 * writes it back into the box, which restarts the timer. Row buttons open other screens, toggle
 * the row's operation bar, or confirm an unbind that goes through the same doInBackground and
 * onSuccess pair.
 */
package com.company.project.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.DeviceSearchAdapter;
import com.company.project.adapter.SearchHistoryAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.jimimodel.Device;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.SharedPrefrenceHelper;
import com.company.project.view.NToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ResultSearchActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private EditText editSearch;
    private RecyclerView rv_history;
    private TextView tv_clear_history;
    private RecyclerView recyclerView;
    private DeviceSearchAdapter deviceSearchAdapter;
    private SearchHistoryAdapter mSearchHistoryAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * In-memory copy of the stored history; initHistoryData reloads it from preferences after each
     * clear or save, so it matches what was last stored.
     */
    private List<String> histories = new ArrayList<>();
    private LinearLayout ll_history;
    private AlertDialog confirmDialog;
    private String selectedDeviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_search);
        setTitle("查询结果");
        initView();
        // Must run after initView, because it uses mSearchHistoryAdapter and tv_clear_history,
        // which initView creates; the other order would throw a NullPointerException.
        initHistoryData();
    }

    private void initHistoryData() {
        histories = SharedPrefrenceHelper.getListStringValue(this, "home_search");
        // If the helper returns null, an empty list is used so the adapter and later saves have
        // something to iterate.
        if (histories == null) {
            histories = new ArrayList<>();
        }
        mSearchHistoryAdapter.setNewData(histories);
        // The clear button is shown only when at least one entry exists, and hidden for an empty
        // list.
        if (histories != null && histories.size() > 0) {
            tv_clear_history.setVisibility(View.VISIBLE);
        } else {
            tv_clear_history.setVisibility(View.GONE);
        }
    }

    private void clearHistoryData() {
        // Stores an empty list and then reloads, so the panel empties and the clear button hides
        // in one step.
        histories = new ArrayList<>();
        SharedPrefrenceHelper.storeListStringValue(this, "home_search", histories);
        initHistoryData();
    }

    private void saveHistorySearch(String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return;
        }
        if (histories == null) {
            histories = new ArrayList<>();
        }
        // Copies every entry except the keyword, then puts the keyword first, so a repeated search
        // moves to the top instead of being stored twice; with [a, b, c] and keyword b the result
        // is [b, a, c].
        List<String> tempList = new ArrayList<>();
        for (String history : histories) {
            if (!history.equals(keyword)) {
                tempList.add(history);
            }
        }
        tempList.add(0, keyword);
        // A new keyword on a full list of ten gives eleven entries; removing index 10 drops the
        // oldest. Because duplicates are already removed, one removal keeps the list at ten.
        if (tempList.size() > 10) {
            tempList.remove(10);
        }
        // The field is not changed here; initHistoryData reads the stored list back into histories
        // and the adapter.
        SharedPrefrenceHelper.storeListStringValue(this, "home_search", tempList);
        initHistoryData();
    }


    private void initView() {
        editSearch = findViewById(R.id.edit_warn_search);
        recyclerView = findViewById(R.id.recycler_view);
        ll_history = findViewById(R.id.ll_history);
        tv_clear_history = findViewById(R.id.tv_clear_history);
        rv_history = findViewById(R.id.rv_history);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        rv_history.setLayoutManager(new LinearLayoutManager(this));

        deviceSearchAdapter = new DeviceSearchAdapter(R.layout.device_level1, new ArrayList<>(), this);
        mSearchHistoryAdapter = new SearchHistoryAdapter(new ArrayList<>(), this);
        // The empty view appears in place of rows when the search result list is empty.
        deviceSearchAdapter.setEmptyView(R.layout.view_empty, recyclerView);
        recyclerView.setAdapter(deviceSearchAdapter);
        rv_history.setAdapter(mSearchHistoryAdapter);

        //初始化解绑弹框
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle("系统提示")
                .setMessage("是否确定解绑？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // NET_UNBIND_DEVICE is the unbind call; selectedDeviceId is set just
                        // before the dialog is shown, and doInBackground takes it as param.
                        request(selectedDeviceId, CommConstants.NET_UNBIND_DEVICE);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        setListener(editSearch);
        editSearch.setFocusable(true);
        deviceSearchAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The row's Device is taken from the adapter at this position, and the child view
                // id decides which action runs.
                Device device = (Device) adapter.getItem(position);
                if (view.getId() == R.id.btn_position) {
                    Intent intent = new Intent(ResultSearchActivity.this, TianDiMapActivity.class);
                    intent.putExtra("type", 3);
                    try {
                        // Both flags are checked in turn, so a device that is offline and also not
                        // activated gets the not-activated text, since that check comes second.
                        String statusText = "";
                        if ("0".equals(device.getOnlineFlag())) {
                            statusText = "离线";
                        }
                        if ("0".equals(device.getActiveFlag())) {
                            statusText = "未激活";
                        }
                        intent.putExtra("stateText", statusText);
                        // The whole device goes to the map screen as JSON, together with the
                        // status text and the device name as title.
                        intent.putExtra("deviceDatas", JsonUtils.beanToJson(device));
                        intent.putExtra("title", device.getDeviceName());
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (view.getId() == R.id.btn_map_route) {
                    Intent intent = new Intent(ResultSearchActivity.this, TianDiMapActivity.class);
                    intent.putExtra("deviceId", device.getDeviceId());
                    intent.putExtra("title", "轨迹回放");
                    intent.putExtra("deviceName", device.getDeviceName());
                    intent.putExtra("deviceType", device.getDeviceType());
                    intent.putExtra("type", 1);
                    startActivity(intent);
                } else if (view.getId() == R.id.btn_warn) {
                    Intent intent = new Intent(ResultSearchActivity.this, WarnNotifyActivity.class);
                    intent.putExtra("deviceId", device.getDeviceId());
                    intent.putExtra("title", "告警列表");
                    intent.putExtra("type", 1);
                    startActivity(intent);
                } else if (view.getId() == R.id.btn_details) {
                    Intent intent = new Intent(ResultSearchActivity.this, DeviceDetailsActivity.class);
                    intent.putExtra("deviceId", device.getDeviceId());
                    intent.putExtra("title", "设备详情");
                    startActivity(intent);
                } else if (view.getId() == R.id.btn_jie_bang) {
                    selectedDeviceId = device.getDeviceId();
                    confirmDialog.show();
                } else if (view.getId() == R.id.img_type) {
                    // Hides the keyboard, then flips showOperation: 0 becomes 1, and any other
                    // value becomes 0. Only this row is redrawn, so the other rows keep their
                    // state.
                    hideSoftInput(ResultSearchActivity.this, editSearch);
                    device.setShowOperation(device.getShowOperation() == 0 ? 1 : 0);
                    adapter.notifyItemChanged(position);
                } else if (view.getId() == R.id.content_container) {
                    // Tapping the row body does the same toggle as tapping the type icon.
                    hideSoftInput(ResultSearchActivity.this, editSearch);
                    device.setShowOperation(device.getShowOperation() == 0 ? 1 : 0);
                    adapter.notifyItemChanged(position);
                } else if (view.getId() == R.id.btn_law) {
                    // The user must be both an organization user and a law-enforcement user;
                    // otherwise only a refusal toast is shown.
                    if (JiMiUserManager.getInstance().isOrganizationUser() && JiMiUserManager.getInstance().isLawEnforcementUser()) {
                        //跳转执法界面
                        Intent intent = new Intent(ResultSearchActivity.this, MobileLawEnforcementActivity.class);
                        intent.putExtra("shipNo", device.getShipNo());
                        startActivity(intent);
                    } else {
                        NToast.shortToast(ResultSearchActivity.this, "您不是执法用户，无权限操作！");
                    }
                }
            }
        });

        editSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the box switches to the history panel. The results return when a search
                // runs or a history entry is picked.
                ll_history.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        });

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search key only hides the keyboard and consumes the action; the
                // search itself comes from the text-watcher timer.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideSoftInput(ResultSearchActivity.this, v);
                    return true;
                }
                return false;
            }
        });

        mSearchHistoryAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                String history = mSearchHistoryAdapter.getItem(position);
                // setText fires the text watcher, so picking an entry triggers a search one second
                // later.
                editSearch.setText(history);
                ll_history.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        });

        tv_clear_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistoryData();
            }
        });
    }


    /**
     * Uses the view's window token to close the keyboard, and does nothing if the view or the
     * input service is null.
     */
    public static void hideSoftInput(Context context, View view) {
        InputMethodManager mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && mInputMethodManager != null) {
            mInputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    protected void hideInputThing() {
    }

    private long lastInterVal = 0;//上次输入的时间
    private Handler handler = new Handler();
    /**
     * One shared Runnable instance, so removeCallbacks can cancel the pending search before a new
     * one is posted.
     */
    private Runnable delayRun = new Runnable() {//延迟执行的搜索任务

        @Override
        public void run() {
            request(69);
        }
    };

    private void setListener(EditText edit_Text) {
        try {
            edit_Text.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Debounce: with keystrokes at 0, 400 and 900 ms, the first two posts are
                    // removed, and the search runs once, at about 1900 ms.
                    lastInterVal = System.currentTimeMillis();
                    if (delayRun != null) {    //每次editText有变化的时候，则移除上次发出的延迟线程
                        handler.removeCallbacks(delayRun);
                    }
                    handler.postDelayed(delayRun, 1000);//延迟1000ms 如在一秒内又有编辑 则废弃这条的网络请求


                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Object doInBackground(int what, String param) throws Exception {
        Object object = null;
        if (what == 69) {
            // History saving and visibility changes are posted to the main looper, so they run on
            // the UI thread whatever thread calls doInBackground.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    saveHistorySearch(editSearch.getText().toString());
                    ll_history.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            });
            // The box text replaces param, so the timer's request(69) call, which passes no
            // keyword, searches the current text.
            if (editSearch.getText() != null && !editSearch.getText().equals("")) {
                param = editSearch.getText().toString();
            }
            // The keyword is URL-encoded into the query string.
            object = mRequestManager.getResultListSync("LocationService/api.Servlet?method=GetDevices&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&keyword=" + URLEncoder.encode(param, "UTF-8") + "&showNeighbor=T&logUserReg=" + JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag(), Device.class);
        } else if (CommConstants.NET_UNBIND_DEVICE == what) {
            // 解绑设备
            object = mRequestManager.getResultSync("LocationService/api.Servlet?method=UnbindDevice&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId()
                    + "&deviceId=" + param, Object.class);
        }

        // Any other what value returns null.
        return object;
    }

    @Override
    public void onSuccess(int what, Object result) {
        super.onSuccess(what, result);
        if (what == 69) {
            // Code 0 replaces the whole result list with the returned data; any other code leaves
            // the list as it is and shows a fixed failure toast.
            ResultListJson<Device> bean = (ResultListJson<Device>) result;
            if (bean.getCode() == 0) {
                deviceSearchAdapter.setNewData(bean.getData());
            } else {
                NToast.shortToast(ResultSearchActivity.this, "获取设备列表失败");
            }
        } else if (what == CommConstants.NET_UNBIND_DEVICE) {
            ResultJson resultJson = (ResultJson) result;
            // Code 0 shows a success toast; any other code shows the server's message.
            if (resultJson.getCode() == 0) {
                NToast.shortToast(this, "解除设备绑定成功");
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }

    /**
     * Required by the implemented OnRefreshListener interface; the body is empty, so a refresh
     * gesture routed here does nothing.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onClick(View v) {

    }
}
