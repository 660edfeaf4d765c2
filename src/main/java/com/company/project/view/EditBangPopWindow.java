/*
 * Drop-down menu of actions on one group entry: a creator sees edit-name and delete options,
 * anyone else sees only a quit option. The constructor stores the group, its list position and the
 * listener, inflates the layout and picks the visible items. Any click hands the clicked view,
 * group and position to CloseListener and then dismisses. Showing through showAsDropDown dims the
 * host activity's window to 0.8 alpha, and dismiss restores it to 1.
 */
package com.company.project.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.company.project.R;
import com.company.project.model.GroupInfo;

public class EditBangPopWindow extends PopupWindow implements View.OnClickListener {


    private Activity mContext;
    private final View mContentView;
    private final LayoutInflater mInflater;
    private CloseListener listener;
    public interface CloseListener {
        /**
         * Receives the clicked view so the caller can tell the chosen action apart by its id.
         */
        void onClose(View view, GroupInfo groupInfo, int position);
    }

    private GroupInfo groupInfo;
    private boolean isCreator;
    private int position;

    public EditBangPopWindow(Activity context, GroupInfo groupInfo, boolean isCreator,int position,CloseListener listener) {
        super(context);
        this.mContext = context;
        this.listener = listener;
        this.groupInfo = groupInfo;
        this.isCreator = isCreator;
        this.position = position;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mContentView = mInflater.inflate(R.layout.pop_window_edit_bang, null);
        setContentView(mContentView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.AnimTopToBottom);
        // A background drawable is set together with outside touchable, so touches outside the
        // popup dismiss it.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);

        initView(mContentView);
    }

    private void initView(View view) {

        // Only the visible items get click listeners, so hidden items never trigger the callback.
        if (isCreator){
            view.findViewById(R.id.tv_edit_name).setOnClickListener(this);
            view.findViewById(R.id.tv_delete_bang).setOnClickListener(this);
            view.findViewById(R.id.tv_edit_name).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_delete_bang).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_quit_bang).setVisibility(View.GONE);

        }else {
            view.findViewById(R.id.tv_quit_bang).setOnClickListener(this);
            view.findViewById(R.id.tv_edit_name).setVisibility(View.GONE);
            view.findViewById(R.id.tv_delete_bang).setVisibility(View.GONE);
            view.findViewById(R.id.tv_quit_bang).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // One callback serves every item; the caller has to branch on v.getId().
        if (listener != null) {
            listener.onClose(v,groupInfo,position);
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Restores full opacity after closing, undoing the dimming applied in showAsDropDown.
        changeWindowAlfa(1f);
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        // Dimming applies only when the popup is shown through this one-argument overload; other
        // show methods leave the window as it is.
        changeWindowAlfa(0.8f);
    }

    /**
     * 这里处理背景变暗
     * @param alfa
     */
    private void changeWindowAlfa(float alfa){
        // Changes the alpha of the whole activity window, so everything behind the popup fades
        // together.
        if (mContext!= null){
            if (mContext.getWindow()!= null){
                WindowManager.LayoutParams params= mContext.getWindow().getAttributes();
                params.alpha= alfa;
                mContext.getWindow().setAttributes(params);
            }
        }
        WindowManager.LayoutParams params= mContext.getWindow().getAttributes();
        params.alpha= alfa;
        mContext.getWindow().setAttributes(params);
    }
}
