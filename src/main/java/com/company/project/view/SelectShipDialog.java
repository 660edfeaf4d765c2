/*
 * Shows ShipItem entries by ship number in a bottom-anchored list dialog and reports a tapped row,
 * together with the TextView given at construction, through changeItem. The list is handed to the
 * adapter in initView during onCreate. show() refuses to open and shows a toast when the list is
 * null or empty. A row tap does not dismiss the dialog by itself.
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
import com.company.project.model.ShipItem;

import java.util.List;

public class SelectShipDialog extends Dialog implements BaseQuickAdapter.OnItemClickListener, View.OnClickListener {
    private OnCloseListener listener;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private SelectShipAdapter mAdapter;
    private TextView targetView;

    /**
     * The dialog never reads targetView; it is only returned through changeItem.
     */
    public SelectShipDialog(@NonNull Context context, TextView targetView, List<ShipItem> items, OnCloseListener listener) {
        super(context, R.style.common_dialog);
        this.listener = listener;
        this.targetView = targetView;
        this.mContext = context;
        this.items = items;
    }

    /**
     * Sets the content, a full-width wrap-height window and bottom gravity before initView finds
     * rv_list and the two buttons.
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
        mAdapter = new SelectShipAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setNewData(items);
        getWindow().setGravity(Gravity.BOTTOM);
        mAdapter.setOnItemClickListener(this);
        findViewById(R.id.btn_submit).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    /**
     * Maps the position to its ShipItem and forwards it. Any exception is printed and the dialog
     * stays open.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            ShipItem bean = mAdapter.getItem(position);
            if (listener != null) {
                listener.changeItem(this, bean, targetView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    List<ShipItem> items;


    /**
     * Because the check comes before super.show(), an empty list never creates the dialog. The
     * slide animation is applied after the window is up.
     */
    @Override
    public void show() {
        if (this.items == null || this.items.size() == 0) {
            NToast.shortToast(mContext, "您名下暂无可供选择的船舶！！！");
            return;
        }
        super.show();
        Window window = getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
    }

    /**
     * Gets the dialog, the tapped ship and the stored TextView, so one listener can serve several
     * TextViews.
     */
    public interface OnCloseListener {
        void changeItem(SelectShipDialog dialog, ShipItem bean, TextView targetView);
    }

    /**
     * Both buttons close the dialog; the ship is taken on a row tap.
     */
    @Override
    public void onClick(View view) {
        dismiss();
    }

    /**
     * Binds tv_name to getShipNo() only.
     */
    private class SelectShipAdapter extends BaseQuickAdapter<ShipItem, BaseViewHolder> {

        public SelectShipAdapter() {
            super(R.layout.dialog_select_type_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, ShipItem item) {
            helper.setText(R.id.tv_name, item.getShipNo());
        }
    }
}
