/*
 * Popup with a RecyclerView list whose item taps report the popup type given at construction, the
 * tapped position and the item object to an OnClickGetObject listener. Callers fill the list
 * through setAdapterNewData and register the listener with setAdapterLister. Each new instance
 * stores itself in a static field, so the static isShow, setDismiss and getmPopupWidow act on the
 * most recently constructed popup.
 */
package com.company.project.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.R;
import com.company.project.adapter.PopWindowShipTypeAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用PopWindow，条目点击时回调弹窗类型、位置和条目数据
 */
public class EditCollectionPopupWindow extends PopupWindow {
    private View mContentView;
    private LayoutInflater mInflater;
    private Context mContext;
    private BaseQuickAdapter mAdapter;
    /**
     * Shared by all instances and overwritten by every constructor call, so it holds only the
     * latest popup.
     */
    private static EditCollectionPopupWindow mPopupWidow;
    private CustomerClickListener listener;
    private OnClickGetObject onClickGetObject;
    /**
     * Width and height are cast to int, so fractions are dropped; for example 240.7f becomes 240
     * pixels.
     */
    public EditCollectionPopupWindow(Context context, float width, float height, final int popType) {
        super(context);
        mContext = context;
        mPopupWidow = this;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = mInflater.inflate(R.layout.pop_window_ship_type, null);
        setContentView(mContentView);
        setWidth((int) width);
        setHeight((int) height);
        setAnimationStyle(R.style.dialogWindowAnim);
        setFocusable(true);
        setTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
        setOutsideTouchable(true);
        // Touches outside the popup dismiss the popup held in the static field and are consumed;
        // every other event returns false and gets normal handling.
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    mPopupWidow.dismiss();
                    return true;
                }
                return false;
            }
        });
        initView();
        initRV(popType);
        initListener();
    }

    public void setListener(CustomerClickListener listener) {
        this.listener = listener;

    }

    private void initListener() {


    }

    private void initView() {

    }

    private void setNormalListener(final int id) {
        View view = mContentView.findViewById(id);
        if (view == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCustomClick(id);
                }

                dismiss();
            }
        });
    }

    private void initRV(final int popType) {
        RecyclerView rv = (RecyclerView) mContentView.findViewById(R.id.pop_window_ship_type_rv);
        rv.setLayoutManager(new LinearLayoutManager(mContext));
        // The adapter starts with an empty list; rows appear only after setAdapterNewData is
        // called.
        rv.setAdapter(mAdapter = new PopWindowShipTypeAdapter(new ArrayList()));
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
               // Any exception from the item lookup or the listener is printed and swallowed, so
               // the list keeps working after a failing callback.
               try {
                   if (onClickGetObject!=null){
                       onClickGetObject.clickGetObject(popType,position,adapter.getItem(position));
                   }
               }catch (Exception e){
                   e.printStackTrace();
               }

            }
        });
    }

    public BaseQuickAdapter getAdapter() {
        return mAdapter;
    }
    public void setAdapterNewData(List data){
        // Null data is ignored and the current rows stay; an empty list clears them.
        if (mAdapter!=null&&data!=null){
            mAdapter.setNewData(data);
        }
    }
    public void setAdapterLister(OnClickGetObject onClickGetObject){
        this.onClickGetObject = onClickGetObject;
    }
    /**
     * False when no popup has been constructed yet or the latest one is not showing.
     */
    public static boolean isShow() {
        return mPopupWidow != null && mPopupWidow.isShowing();
    }

    public static void setDismiss(){
        if (isShow()){
            mPopupWidow.dismiss();
        }
    }

    public static EditCollectionPopupWindow getmPopupWidow() {
        return mPopupWidow;
    }

    public interface OnClickGetObject{
        void clickGetObject(int popType,int position,Object object);
    }
    public interface CustomerClickListener {
        void onCustomClick(int id);
    }
}
