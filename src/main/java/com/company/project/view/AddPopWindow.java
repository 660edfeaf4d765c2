/*
 * Inflates pop_window_add as a wrap-content popup that takes focus and closes on an outside tap,
 * and dims the host activity's whole window while it is shown. showAsDropDown sets the window
 * alpha to 0.8 and the dismiss override sets it back to 1, so every close path restores the
 * screen; a click on either item reaches the listener before the popup closes.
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

/**
 * "+" menu of the device list: add a device (tv_add_device) or create a group (tv_add_bang);
 * every click reports the tapped view to the listener, which tells the actions apart by id.
 */
public class AddPopWindow extends PopupWindow implements View.OnClickListener {

    private Activity mContext;
    private final View mContentView;
    private final LayoutInflater mInflater;
    private CloseListener listener;

    public interface CloseListener {
        void onClose(View v);
    }

    public AddPopWindow(Activity context, CloseListener listener) {
        super(context);
        this.mContext = context;
        this.listener = listener;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mContentView = mInflater.inflate(R.layout.pop_window_add, null);
        setContentView(mContentView);
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setAnimationStyle(R.style.AnimTopToBottom);
        // An empty background is set because older platform releases deliver outside touches to a
        // PopupWindow only when it has a background.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        setTouchable(true);

        mContentView.findViewById(R.id.tv_add_device).setOnClickListener(this);
        mContentView.findViewById(R.id.tv_add_bang).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClose(v);
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Outside taps and the back key also close the popup through dismiss, so restoring full
        // opacity here covers them as well as item clicks.
        changeWindowAlfa(1f);
    }

    @Override
    public void showAsDropDown(View anchor) {
        super.showAsDropDown(anchor);
        // Dims the host activity while the menu is shown.
        changeWindowAlfa(0.8f);
    }

    private void changeWindowAlfa(float alfa) {
        if (mContext != null && mContext.getWindow() != null) {
            WindowManager.LayoutParams params = mContext.getWindow().getAttributes();
            params.alpha = alfa;
            mContext.getWindow().setAttributes(params);
        }
    }
}
