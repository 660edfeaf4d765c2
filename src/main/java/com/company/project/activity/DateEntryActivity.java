/*
 * Shows the saved data entries as a three-column grid of image thumbnails and lets the user
 * search, view, add or edit them. Each onResume reloads the stored list from DateEntryUtils, drops
 * entries whose image file no longer exists, writes the pruned list back and reapplies the search
 * text. rvList always holds the full pruned list, while the adapter may show a filtered copy built
 * by filtrateList. The add button and the long-press popup both open DateTableActivity. The add
 * button first stores null as the current entry. The popup path first stores the pressed entry and
 * passes the DateEntryEdit flag.
 */
package com.company.project.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.R;
import com.company.project.adapter.DateEntryAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.model.DateEntry;
import com.company.project.utils.DateEntryUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 资料录入
 */
public class DateEntryActivity extends BaseActivity {

    private EditText et_search;
    private RecyclerView rv;
    private DateEntryAdapter mAdapter;
    private Button iv_add;
    /**
     * Full list of entries whose image exists. It stays null until the first onResume, so
     * filtrateList must handle null. Filtered lists are new ArrayLists that hold the same
     * DateEntry objects, never copies of them.
     */
    private List<DateEntry> rvList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_entry);
        setTitle("资料录入");
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getDateEntryList();
    }

    private void initView() {
        et_search = findViewById(R.id.date_entry_search);
        rv = findViewById(R.id.date_entry_rv);
        iv_add = findViewById(R.id.date_entry_add);

        initRV();

        iv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores null as the current entry and starts DateTableActivity without the
                // DateEntryEdit extra. The long-press path differs: it stores the pressed entry
                // first and sets the extra to true.
                DateEntryUtils.saveDateEntryInfo(mContext, null);
                startActivity(new Intent(mContext, DateTableActivity.class));
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs after every edit of the search box. Any exception is only
                // printed, and the grid keeps its previous contents.
                try {
                    String info = s.toString();
                    filtrateList(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initRV() {
        // The adapter starts empty. Its rows arrive from getDateEntryList, which onResume calls
        // after onCreate.
        mAdapter = new DateEntryAdapter(R.layout.item_slightly_thumbnail, new ArrayList<DateEntry>());
        rv.setLayoutManager(new GridLayoutManager(this, 3));
        rv.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                try {
                    // position indexes the adapter's current data, so a tap picks the right entry
                    // even while the list is filtered.
                    DateEntry data = (DateEntry) adapter.getItem(position);
                    if( Build.VERSION.SDK_INT>=24) {
                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());
                    }
                    Uri imageUri = Uri.fromFile(new File(data.getAllImg()));
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(imageUri, "image/*");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        mAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                try {
                    // tmp is the very object held in rvList, so indexOf finds it even if DateEntry
                    // does not override equals. Example: with rvList [A, B, C] filtered down to
                    // [C], a long press on position 0 stores 2, not 0.
                    DateEntry tmp = (DateEntry) adapter.getItem(position);
                    // Stores the entry's position in the full list (rvList) before saving it, so
                    // the edit screen knows which list slot is this entry, also while a search
                    // filter is active.
                    tmp.setInListPosition(rvList.indexOf(tmp));
                    DateEntryUtils.saveDateEntryInfo(DateEntryActivity.this.mContext, tmp);
                    initPopWindow(view);
                    // Returning true consumes the long press, so the tap listener does not fire as
                    // well.
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }

    private void getDateEntryList() {
        try {
            List<DateEntry> list = DateEntryUtils.readDateEntryListInfo(DateEntryActivity.this);
            rvList = new ArrayList<>();
            for (DateEntry data : list) {
                // Entries whose image file is gone are dropped. Example: five stored entries with
                // one deleted image leave four in the grid. Those four are also what is saved
                // back.
                if (new File(data.getAllImg()).exists()) {
                    rvList.add(data);
                }
            }
            mAdapter.setNewData(rvList);
            // Writing the pruned list back removes the dropped entries from storage for good.
            DateEntryUtils.saveDateEntryListInfo(DateEntryActivity.this, rvList);
            // The search box keeps its text across the reload, so the list keeps its filter too.
            filtrateList(et_search.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The match is a case-sensitive substring test on getAllName. Example: searching "船" keeps
     * every entry whose name contains that character. Empty text shows the full rvList.
     */
    private void filtrateList(String info) {
        if (rvList == null) {
            rvList = new ArrayList<>();
        }
        if (TextUtils.isEmpty(info)) {
            mAdapter.setNewData(rvList);
        } else {
            // With an empty rvList there is nothing to match, so the empty full list is shown.
            if (rvList.size() > 0) {
                List<DateEntry> tmp = new ArrayList<>();
                for (DateEntry data : rvList) {
                    if (data.getAllName().contains(info)) {
                        tmp.add(data);
                    }
                }
                mAdapter.setNewData(tmp);
            } else {
                mAdapter.setNewData(rvList);
            }
        }
    }


    /**
     * 初始化popWindow布局
     */
    private void initPopWindow(View view) {
        /* 加载布局 */
        View popView = LayoutInflater.from(mContext).inflate(R.layout.pop_window_edit, null, false);
        LinearLayout linearLayout = popView.findViewById(R.id.pop_window_edit_ll);
        // 设置高度、宽度
        final PopupWindow popWindow = new PopupWindow(popView, (int) getResources().getDimension(R.dimen.dp_80), (int) getResources().getDimension(R.dimen.dp_30), true);
        popWindow.setTouchable(true);
        // 弹出窗体可点击
        popWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false passes every touch on to the popup's own views, so the
                // LinearLayout click still fires.
                return false;
            }
        });
        // 设置背景
        popWindow.setBackgroundDrawable(new ColorDrawable(0));
        // 设置位置
        popWindow.showAsDropDown(view, (int) getResources().getDimension(R.dimen.dp_10), -(int) getResources().getDimension(R.dimen.dp_50));
        // 点击事件监听
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DateEntryEdit=true makes DateTableActivity run as an edit. The entry it edits is
                // the one saved by the long-press handler just before this popup was shown.
                Intent intent = new Intent(mContext, DateTableActivity.class);
                intent.putExtra("DateEntryEdit", true);
                startActivity(intent);
                popWindow.dismiss();
            }
        });
    }


}
