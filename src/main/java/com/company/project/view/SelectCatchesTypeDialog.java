/*
 * A bottom-anchored single-choice list dialog over DataTypeItem entries that reports each tapped
 * row to an OnCloseListener. Callers open it through show(String), which sets each item's selected
 * flag from the given id before showing. The inherited no-argument show() is not overridden, so it
 * skips both that marking and the empty-list check. Rows are shown by name only.
 */
package com.company.project.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.DataTypeItem;

import java.util.List;

public class SelectCatchesTypeDialog extends Dialog implements BaseQuickAdapter.OnItemClickListener, View.OnClickListener {
    private OnCloseListener listener;
    private Context mContext;
    private MaxHeightRecyclerView mRecyclerView;
    private SelectTypeAdapter mAdapter;

    public SelectCatchesTypeDialog(@NonNull Context context, List<DataTypeItem> items, OnCloseListener listener) {
        super(context, R.style.common_dialog);
        this.listener = listener;
        this.mContext = context;
        this.items = items;
    }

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
        // The cast throws ClassCastException unless rv_list in dialog_select_type is a
        // MaxHeightRecyclerView.
        mRecyclerView = (MaxHeightRecyclerView) findViewById(R.id.rv_list);
        mAdapter = new SelectTypeAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setNewData(items);
        getWindow().setGravity(Gravity.BOTTOM);
        mAdapter.setOnItemClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * Forwards the tapped item without touching any selected flag or dismissing. Exceptions are
     * printed and swallowed.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            DataTypeItem bean = mAdapter.getItem(position);
            if (listener != null) {
                listener.changeItem(this, bean);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    List<DataTypeItem> items;


    /**
     * Example: with item ids A, B and C and selectID B, only B is flagged. An unmatched selectID
     * clears every flag. Since TextUtils.equals treats two nulls as equal, a null selectID flags
     * items whose id is null.
     */
    public void show(String selectID) {
        if (this.items == null || this.items.size() == 0) {
            NToast.shortToast(mContext, "暂无可选项！！！");
            return;
        }
        for (DataTypeItem item : items) {
            item.setSelected(TextUtils.equals(item.getId(), selectID));
        }
        super.show();
        // super.show() has by now run onCreate, so mAdapter exists and this redraws the rows after
        // the flags changed above.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        Window window = getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
    }

    /**
     * Receives the dialog, so the caller can dismiss it, and the tapped item.
     */
    public interface OnCloseListener {
        void changeItem(SelectCatchesTypeDialog dialog, DataTypeItem bean);
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Binds each row's tv_name to the item name only.
     */
    private class SelectTypeAdapter extends BaseQuickAdapter<DataTypeItem, BaseViewHolder> {

        public SelectTypeAdapter() {
            super(R.layout.dialog_select_type_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, DataTypeItem item) {
            helper.setText(R.id.tv_name, item.getName());
        }
    }
}
