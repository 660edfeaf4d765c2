/*
 * Keeps multi-choice state in each DataTypeItem's selected flag rather than in the dialog.
 * show(List) first rebuilds the flags from a caller's list by id. Each tap flips one flag and
 * redraws, coloring selected names with colorAccent. Submit collects the flagged items through
 * getSelectDatas and requires at least one. The plain show() leaves the flags as they are, so
 * toggles from an earlier opening carry over to the next.
 */
package com.company.project.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.DataTypeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select dialog: a tap toggles an item, and submit passes all selected items along with
 * targetView.
 */
public class SelectTypeDialog extends Dialog implements BaseQuickAdapter.OnItemClickListener, View.OnClickListener {
    private OnCloseListener listener;
    private Context mContext;
    private MaxHeightRecyclerView mRecyclerView;
    private SelectTypeAdapter mAdapter;

    public SelectTypeDialog(@NonNull Context context, TextView targetView, List<DataTypeItem> items, OnCloseListener listener) {
        super(context, R.style.common_dialog);
        this.listener = listener;
        this.targetView = targetView;
        this.mContext = context;
        this.items = items;
    }

    /**
     * Same window setup as the single-choice dialogs; initView then also reveals the ll_submit
     * row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_type);
        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        mRecyclerView = (MaxHeightRecyclerView) findViewById(R.id.rv_list);
        mAdapter = new SelectTypeAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setNewData(items);
        getWindow().setGravity(Gravity.BOTTOM);
        mAdapter.setOnItemClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.ll_submit).setVisibility(View.VISIBLE);
    }

    /**
     * Only stored and passed back to onSure.
     */
    private TextView targetView;

    /**
     * Flips the tapped item's flag and redraws all rows so convert recolors it. A tap never calls
     * the listener or dismisses.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            DataTypeItem bean = mAdapter.getItem(position);
            bean.setSelected(!bean.isSelected());
            mAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    List<DataTypeItem> items;

    /**
     * An empty selection shows a toast and keeps the dialog open. Otherwise onSure gets the
     * flagged items, and the dialog is not dismissed here. With a null listener, submit does
     * nothing at all, not even the toast.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            List<DataTypeItem> selectDatas = mAdapter.getSelectDatas();
            if (listener != null) {
                if (selectDatas == null || selectDatas.size() == 0) {
                    NToast.shortToast(mContext, "请选择一条数据");
                    return;
                }
                listener.onSure(this, selectDatas, targetView);
            }
        } else if (v.getId() == R.id.btn_cancel) {
            dismiss();
        }
    }

    /**
     * An item is flagged only if an entry with the same id in selectDatas is itself flagged. For
     * example, items A, B and C with selectDatas [B selected, C not selected] leave only B
     * selected. A null or empty selectDatas clears every flag.
     */
    public void show(List<DataTypeItem> selectDatas) {
        if (this.items == null || this.items.size() == 0) {
            NToast.shortToast(mContext, "暂无可选项！！！");
            return;
        }

        // Mark items that are selected in the given list
        for (DataTypeItem item : items) {
            boolean get = false;
            if (selectDatas != null && selectDatas.size() > 0) {
                for (DataTypeItem it : selectDatas) {
                    if (it.getId().equals(item.getId()) && it.isSelected()) {
                        get = true;
                        break;
                    }
                }
            }
            item.setSelected(get);
        }
        super.show();
        // super.show() has run onCreate, so mAdapter exists and this redraws the rows with the
        // rebuilt flags.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        Window window = getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
    }

    /**
     * Unlike show(List), keeps whatever flags the items already carry.
     */
    @Override
    public void show() {
        if (this.items == null || this.items.size() == 0) {
            NToast.shortToast(mContext, "暂无可选项！！！");
            return;
        }

        super.show();
        Window window = getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
    }

    /**
     * selectDatas is a fresh list built on each submit, holding the same item objects as the
     * adapter data.
     */
    public interface OnCloseListener {
        void onSure(SelectTypeDialog dialog, List<DataTypeItem> selectDatas, TextView targetView);
    }

    private class SelectTypeAdapter extends BaseQuickAdapter<DataTypeItem, BaseViewHolder> {

        public SelectTypeAdapter() {
            super(R.layout.dialog_select_type_item);
        }

        /**
         * The color is set on every bind, in both cases, because row views are recycled and would
         * otherwise keep a previous row's color.
         */
        @Override
        protected void convert(BaseViewHolder helper, DataTypeItem item) {
            TextView tv_name = helper.getView(R.id.tv_name);
            tv_name.setText(item.getName());
            int textColor = tv_name.getResources().getColor(item.isSelected() ? R.color.colorAccent : R.color.color_333333);
            tv_name.setTextColor(textColor);
        }

        /**
         * Scans the adapter data in order and returns a new list of the flagged items. It is
         * empty, never null, when nothing is flagged or the data is null or empty.
         */
        public List<DataTypeItem> getSelectDatas() {
            List<DataTypeItem> items = new ArrayList<>();
            List<DataTypeItem> data = getData();
            if (data != null && data.size() > 0) {
                for (DataTypeItem item : data) {
                    if (item.isSelected()) {
                        items.add(item);
                    }
                }
            }
            return items;
        }
    }
}
