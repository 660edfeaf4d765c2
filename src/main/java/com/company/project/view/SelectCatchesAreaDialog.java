/*
 * Shows DataTypeItem entries by name in a bottom-anchored list dialog and reports the tapped row,
 * with the stored TextView, to an OnCloseListener. The constructor only stores its arguments; the
 * layout, RecyclerView and adapter are built when the dialog is first created, through onCreate
 * and initView. show() checks the list first and shows a toast instead of opening when it is null
 * or empty. A tap does not close the dialog itself; closing is left to the listener or to a touch
 * outside.
 */
package com.company.project.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.DataTypeItem;

import java.util.List;

public class SelectCatchesAreaDialog extends Dialog implements BaseQuickAdapter.OnItemClickListener, View.OnClickListener {
    private OnCloseListener listener;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private SelectTypeAdapter mAdapter;
    private TextView targetView;

    /**
     * targetView is only stored and handed back to the listener, so one listener can serve several
     * target views.
     */
    public SelectCatchesAreaDialog(@NonNull Context context, TextView targetView, List<DataTypeItem> items, OnCloseListener listener) {
        super(context, R.style.common_dialog);
        this.listener = listener;
        this.targetView = targetView;
        this.mContext = context;
        this.items = items;
    }

    /**
     * Window size and bottom gravity are set after setContentView and before initView, which looks
     * up rv_list, btn_submit and btn_cancel in the inflated layout.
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
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_list);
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
     * Maps the tapped position back to its item and forwards it. Any exception from the lookup or
     * the listener is printed and swallowed, and the dialog stays open.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            DataTypeItem bean = mAdapter.getItem(position);
            if (listener != null) {
                listener.changeItem(this, bean, targetView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    List<DataTypeItem> items;


    /**
     * The empty check runs before super.show(), so with no items the dialog is never created or
     * shown. The bottom animation is set once the window is showing.
     */
    @Override
    public void show() {
        if (this.items == null || this.items.size() == 0) {
            NToast.shortToast(mContext, "暂无可选渔区！！！");
            return;
        }
        super.show();
        Window window = getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
    }

    public interface OnCloseListener {
        void changeItem(SelectCatchesAreaDialog dialog, DataTypeItem bean, TextView targetView);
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
