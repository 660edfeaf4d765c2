/*
 * Lets the user pick one Device from a bottom-anchored list that has its own title and no submit
 * or cancel buttons. show() decides the outcome from the list size before anything is displayed:
 * no devices calls noDevice, exactly one is passed straight to onSelect, and only two or more open
 * the dialog, where a row tap calls onSelect. Callers therefore handle every result in the
 * listener. With a null listener, the zero and one cases end silently.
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
import com.company.project.model.jimimodel.Device;

import java.util.List;

public class SelectDeviceDialog extends Dialog implements BaseQuickAdapter.OnItemClickListener {
    private OnCloseListener listener;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private SelectDeviceAdapter mAdapter;
    private TextView tv_title;

    public SelectDeviceDialog(@NonNull Context context, List<Device> items, OnCloseListener listener) {
        super(context, R.style.common_dialog);
        this.listener = listener;
        this.mContext = context;
        this.items = items;
    }

    /**
     * dialog_select_device must provide rv_list, tv_title, btn_submit and btn_cancel, since
     * initView looks all of them up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_device);
        getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.rv_list);
        tv_title = (TextView) findViewById(R.id.tv_title);
        // With both buttons hidden, a device is chosen by tapping its row.
        findViewById(R.id.btn_submit).setVisibility(View.GONE);
        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        mAdapter = new SelectDeviceAdapter();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setNewData(items);
        getWindow().setGravity(Gravity.BOTTOM);
        mAdapter.setOnItemClickListener(this);
        tv_title.setText("请选择一个设备");
    }

    /**
     * Passes the tapped Device to onSelect without dismissing. Exceptions are printed and
     * swallowed.
     */
    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        try {
            Device bean = mAdapter.getItem(position);
            if (listener != null) {
                listener.onSelect(this, bean);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    List<Device> items;


    /**
     * Example: a null or empty list calls noDevice, [d1] goes straight to onSelect with d1, and
     * [d1, d2] opens the list.
     */
    @Override
    public void show() {
        if (this.items == null || this.items.size() == 0) {
            if (listener != null) {
                listener.noDevice(this);
            }
            return;
        }

        // A single device is selected directly without showing the dialog
        if (this.items.size() == 1) {
            if (listener != null) {
                listener.onSelect(this, this.items.get(0));
            }
            return;
        }

        super.show();
        Window window = getWindow();
        window.setWindowAnimations(R.style.AnimBottom);
    }

    /**
     * Both callbacks receive the dialog even on the zero-device and one-device paths, where it was
     * never shown.
     */
    public interface OnCloseListener {
        void noDevice(SelectDeviceDialog dialog);

        void onSelect(SelectDeviceDialog dialog, Device bean);
    }


    /**
     * The label is the name followed by the id in parentheses; for example, name Buoy and id 7
     * give Buoy(7).
     */
    private class SelectDeviceAdapter extends BaseQuickAdapter<Device, BaseViewHolder> {

        public SelectDeviceAdapter() {
            super(R.layout.dialog_select_type_item);
        }

        @Override
        protected void convert(BaseViewHolder helper, Device item) {
            helper.setText(R.id.tv_name, item.getDeviceName() + "(" + item.getDeviceId() + ")");
        }
    }
}
