/*
 * Settings live in fields: each setter returns the dialog for chaining, onCreate binds the
 * layout's views and click handlers once, and onStart copies the fields into those views. The two
 * sure buttons share one branch of onClick, so the tip layout and the button row report a confirm
 * the same way. The entry animation is applied to the window on every show.
 */
package com.company.project.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.company.project.R;

/**
 * The app's confirm dialog (the fuller form of view/StartDialog): a content text with a sure and,
 * when setShowCancel(true), a cancel button. The listener, when set, hears which button closed it
 * (confirm true = sure) before the dialog dismisses itself. setShowXieYi shows the agreement links;
 * setTipContainerSure turns it into a success tip with one sure button. Setters may be called
 * before any show; each show reads them again.
 */
public class OrdinaryDialog extends Dialog implements View.OnClickListener {

    /**
     * Null or empty button names keep the layout's own text; a null content leaves the text empty.
     */
    private String content, positiveName, negativeName;
    /**
     * All false by default, so a new dialog shows the content and only the sure button of the
     * button row.
     */
    private boolean showCancel, showXieYi, tipContainerSure;
    /**
     * May be null; the buttons then only dismiss.
     */
    private OnCloseListener listener;
    /**
     * Kept so the agreement links can be handed to the screen when it is a click listener.
     */
    private Context mContext;
    private TextView contentTxt;
    private TextView submitTxt;
    private TextView cancelTxt;
    /**
     * Used instead of the button row when tipContainerSure is set.
     */
    private TextView tipSureTxt;

    public OrdinaryDialog(Context context, OnCloseListener listener) {
        super(context, R.style.common_dialog);
        this.mContext = context;
        this.listener = listener;
    }

    public OrdinaryDialog setContent(String content) {
        this.content = content;
        return this;
    }

    public OrdinaryDialog setPositiveButton(String name) {
        positiveName = name;
        return this;
    }

    public OrdinaryDialog setNegativeButton(String name) {
        negativeName = name;
        return this;
    }

    public OrdinaryDialog setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
        return this;
    }

    public OrdinaryDialog setShowXieYi(boolean showXieYi) {
        this.showXieYi = showXieYi;
        return this;
    }

    public OrdinaryDialog setTipContainerSure(boolean tipContainerSure) {
        this.tipContainerSure = tipContainerSure;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ordinary);
        // A touch outside closes the dialog without calling the listener, which only onClick
        // reaches.
        setCanceledOnTouchOutside(true);
        contentTxt = (TextView) findViewById(R.id.text_content);
        submitTxt = (TextView) findViewById(R.id.btn_sure);
        cancelTxt = (TextView) findViewById(R.id.btn_cancel);
        tipSureTxt = (TextView) findViewById(R.id.btn_tip_sure);
        submitTxt.setOnClickListener(this);
        cancelTxt.setOnClickListener(this);
        tipSureTxt.setOnClickListener(this);
        if (mContext instanceof View.OnClickListener) {
            // The agreement links open from the screen that shows the dialog.
            findViewById(R.id.text_shiyong_xieyi).setOnClickListener((View.OnClickListener) mContext);
            findViewById(R.id.text_yin_si_xieyi).setOnClickListener((View.OnClickListener) mContext);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        contentTxt.setText(content);
        // The positive name labels both sure buttons, so switching between layouts keeps the same
        // text.
        if (!TextUtils.isEmpty(positiveName)) {
            submitTxt.setText(positiveName);
            tipSureTxt.setText(positiveName);
        }
        if (!TextUtils.isEmpty(negativeName)) {
            cancelTxt.setText(negativeName);
        }
        // Each visibility is set both ways on every start, so a setter changed between shows takes
        // effect.
        cancelTxt.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_xieyi).setVisibility(showXieYi ? View.VISIBLE : View.GONE);
        // tipContainerSure hides the whole button row, cancel included, whatever showCancel says.
        findViewById(R.id.ll_buttons).setVisibility(tipContainerSure ? View.GONE : View.VISIBLE);
        tipSureTxt.setVisibility(tipContainerSure ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_sure || id == R.id.btn_tip_sure) {
            // The listener runs before dismiss, so it still finds the dialog showing and its views
            // set.
            if (listener != null) {
                listener.onClick(this, true);
            }
            dismiss();
        } else if (id == R.id.btn_cancel) {
            if (listener != null) {
                listener.onClick(this, false);
            }
            dismiss();
        }
    }

    @Override
    public void show() {
        super.show();
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);
    }

    public interface OnCloseListener {
        /**
         * confirm is true for either sure button and false for cancel; a back press or an outside
         * touch does not call it.
         */
        void onClick(Dialog dialog, boolean confirm);
    }
}
