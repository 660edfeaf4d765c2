/*
 * Shows a drop-down list of entries below an anchor view and hands the tapped item to an
 * OnSelectListener. The caller supplies the items with setNewList before showAsDropDown, which
 * binds dataList to a SearchListAdapter each time the window opens. The clear-history label is
 * visible only while that list has items. A non-empty key shows the history section, and tapping
 * clear stores an empty string list under that key in shared preferences. Tapping clear or an item
 * dismisses the window.
 */
package com.company.project.view.popwindow;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.R;
import com.company.project.utils.SharedPrefrenceHelper;

import java.util.ArrayList;
import java.util.List;

public class SearchListWindow<T> extends PopupWindow implements View.OnClickListener, BaseQuickAdapter.OnItemClickListener{

    private RecyclerView mRecyclerView;
    private SearchListAdapter mAdapter;
    private List<T> dataList;
    private TextView tv_clear_history;
    private String key;

    /**
     * Returns the display size in pixels, with x as the width and y as the height.
     */
    public static Point getScreenMetrics(Context context) {
        DisplayMetrics dm =context.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        return new Point(w_screen, h_screen);
    }

    private Context mContext;
    private final LayoutInflater mInflater;
    private final View mContentView;
    private OnSelectListener mListener;

    public SearchListWindow(Context context, int windowWidth, OnSelectListener listener) {
       // An empty key hides the history section, and tapping clear then stores nothing.
       this(context, windowWidth, listener, "");
    }


    /**
     * @param key 存放用户输入历史的集合，需传一个key 用SharedPreference存放数据
     */
    public SearchListWindow(Context context, int windowWidth, OnSelectListener listener, String key) {
        super(context);

        mContext = context;
        mListener = listener;
        this.key = key;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = mInflater.inflate(R.layout.pop_window_search_list, null);
        setContentView(mContentView);

        // The width is fixed by the caller, and the height follows the list contents.
        setWidth(windowWidth);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        setAnimationStyle(R.style.AnimTopToBottom);
        // With a background drawable and outside touch enabled, a tap outside closes the popup.
        // Being non-focusable, the popup does not take input focus from the window beneath it.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(false);
        setOutsideTouchable(true);

        setTouchable(true);
        initView(mContentView);
    }

    /**
     * Only stores the list, so the adapter sees it on the next showAsDropDown or clear.
     */
    public SearchListWindow setNewList(List<T> list) {
        dataList = list;
        return this;
    }

    private void initView(View contentView) {

        mRecyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new SearchListAdapter();
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(this);

        tv_clear_history = (TextView)contentView.findViewById(R.id.tv_clear_history);
        tv_clear_history.setOnClickListener(this);

        // The visibility of ll_history is decided once here from the key passed to the
        // constructor.
        if(!TextUtils.isEmpty(key)){
            contentView.findViewById(R.id.ll_history).setVisibility(View.VISIBLE);

        }else {
            contentView.findViewById(R.id.ll_history).setVisibility(View.GONE);
        }

    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.tv_clear_history:
                if(!TextUtils.isEmpty(key)){
                    // 清除搜索历史
                    SharedPrefrenceHelper.storeListStringValue(mContext,key,new ArrayList<String>());
                    // Rebinds the adapter to dataList as it is currently held, and shows the clear
                    // label only if that list is non-empty.
                    mAdapter.setNewData(dataList);
                    mAdapter.notifyDataSetChanged();

                    if(dataList != null && dataList.size() > 0){
                        tv_clear_history.setVisibility(View.VISIBLE);
                    }else {
                        tv_clear_history.setVisibility(View.GONE);
                    }
                }
                break;

            default:
                break;
        }

        // Runs for every click routed here, after any clearing.
        dismiss();
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The item is read before dismiss and passed on as a plain Object, so the listener must
        // cast it to the type that was supplied.
        Object object = mAdapter.getItem(position);
        dismiss();
        if(mListener != null){
            mListener.onSelectItem(object);
        }

    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);

        // Binding after the popup appears refreshes the list from dataList on every open.
        mAdapter.setNewData(dataList);
        mAdapter.notifyDataSetChanged();

        if(dataList != null && dataList.size() > 0){
            tv_clear_history.setVisibility(View.VISIBLE);
        }else {
            tv_clear_history.setVisibility(View.GONE);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public interface OnSelectListener {
        /**
         * Receives the tapped item as its runtime type, such as a String or a Ship.
         */
        void onSelectItem(Object object);
    }

}
