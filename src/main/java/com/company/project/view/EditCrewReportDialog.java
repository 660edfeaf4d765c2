/*
 * Edits one crew report's certificate number, name and phone, and can fill the other two fields
 * from a server lookup when the user types into one of them. setData must be called before the
 * dialog is first shown, because initView copies the report into the fields and into the *_old
 * fields that remember each field's last known value. A text watcher on each field runs
 * searchCrewInfo only when that field differs from its remembered value and the other two are
 * empty; the lookup runs on a background thread and posts the first matching crew back to the main
 * thread. Cancel and submit pass the report and the three current texts to OnCloseListener with
 * false or true.
 */
package com.company.project.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.global.ResultListJson;
import com.company.project.listener.SimpleTextWatcher;
import com.company.project.model.CrewReport;
import com.company.project.server.DataServer;

import java.util.List;

/**
 * Describe:上报信息编辑
 */
public class EditCrewReportDialog extends Dialog implements View.OnClickListener {
    private EditText edit_card_num,edit_name,edit_phone;
    private OnCloseListener listener;
    private Context mContext;
    private CrewReport mData;
    /**
     * Last loaded or searched value per field; a watcher searches only when the text differs from
     * it, and lookups update it so filled-in text does not search again.
     */
    private String edit_card_num_old,edit_name_old,edit_phone_old;
    /**
     * Bound to the main looper so results from the background thread touch the views on the UI
     * thread; also handed to SimpleTextWatcher to schedule the search runnables.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    public interface OnCloseListener {
        /**
         * Receives the report and the raw field texts; the three texts are not written into the
         * report here.
         */
        void onClick(Dialog dialog, CrewReport mData, String edit_card_num, String edit_name, String edit_phone, boolean confirm);
    }
    public EditCrewReportDialog(Context context, OnCloseListener listener) {
        super(context, R.style.MyDialogStyle);
        this.mContext = context;
        this.listener = listener;
    }
    public EditCrewReportDialog setData(CrewReport mData) {
        this.mData = mData;
        return this;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_crew_report);
        // Fills the screen width while the height follows the content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCanceledOnTouchOutside(true);
        initView();
    }

    private void initView() {
        edit_card_num = (EditText) findViewById(R.id.edit_card_num);
        edit_name = (EditText) findViewById(R.id.edit_name);
        edit_phone = (EditText) findViewById(R.id.edit_phone);
        findViewById(R.id.img_close).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);
        // Without data the remembered values stay null, so any non-empty text counts as changed.
        if (mData!=null){
            edit_card_num.setText(mData.getCertNo());
            edit_name.setText(mData.getCrewName());
            edit_phone.setText(mData.getPhoneNo());
            edit_card_num_old = mData.getCertNo();
            edit_name_old = mData.getCrewName();
            edit_phone_old = mData.getPhoneNo();
        }

        edit_card_num.addTextChangedListener(new SimpleTextWatcher(mHandler, new Runnable() {
            @Override
            public void run() {
                // Example: with name and phone empty, typing a number into the card field searches
                // by certificate; if either other field has text, no search runs.
                if (!TextUtils.equals(edit_card_num.getText().toString(),edit_card_num_old)&&TextUtils.isEmpty(edit_name.getText().toString())&&TextUtils.isEmpty(edit_phone.getText().toString())){
                    searchCrewInfo(1,edit_card_num.getText().toString());
                }

            }
        }));
        edit_name.addTextChangedListener(new SimpleTextWatcher(mHandler, new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.equals(edit_name.getText().toString(),edit_name_old)&&TextUtils.isEmpty(edit_card_num.getText().toString())&&TextUtils.isEmpty(edit_phone.getText().toString())){
                    searchCrewInfo(2,edit_name.getText().toString());
                }

            }
        }));
        edit_phone.addTextChangedListener(new SimpleTextWatcher(mHandler, new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.equals(edit_phone.getText().toString(),edit_phone_old)&&TextUtils.isEmpty(edit_name.getText().toString())&&TextUtils.isEmpty(edit_card_num.getText().toString())){
                    searchCrewInfo(3,edit_phone.getText().toString());
                }

            }
        }));
        edit_card_num.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The unspecified and search editor actions with a key event search directly,
                // without the change or empty checks.
                if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH)
                        && event != null) {
                    searchCrewInfo(1,edit_card_num.getText().toString());
                    return true;
                }
                return false;
            }
        });
        edit_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH)
                        && event != null) {
                    searchCrewInfo(2,edit_name.getText().toString());
                    return true;
                }
                return false;
            }
        });
        edit_phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH)
                        && event != null) {
                    searchCrewInfo(3,edit_phone.getText().toString());
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * type1 用身份证查询
     * type2用船员名称查询
     * type3用手机号码查询
     */
    public void searchCrewInfo(int type,String param){
        // Empty text sends no request.
        if (TextUtils.isEmpty(param)){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Exceptions while building or sending the request are caught and dropped with no
                // message; only errors in the posted result handling show a toast.
                try {
                    String querySuffix = "";
                    if (type == 1){
                        querySuffix= "&certNo="+param;
                        // The remembered value is set before the request, so this field's watcher
                        // will not repeat the same search even if the lookup fails.
                        edit_card_num_old = param;
                    }else if (type == 2){
                        // Name and phone both use the keyword parameter; the type only decides
                        // which fields get filled afterwards.
                        querySuffix= "&keyword="+param;
                        edit_name_old = param;
                    }else if (type ==3){
                        querySuffix= "&keyword="+param;
                        edit_phone_old = param;
                    }
                    // Blocking network call, which is why it runs off the main thread.
                    final ResultListJson resultJson = DataServer.getInstance(mContext).getResultListSync("LocationService/api.Servlet?method=GetCrews"+querySuffix, CrewReport.class);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (resultJson.getCode() == 0) {
                                    List<CrewReport> crewReports = resultJson.getData();
                                    if (crewReports!=null&&crewReports.size()>0){
                                        // Only the first match is used; for example, a name search
                                        // returning three crews fills card and phone from the
                                        // first one.
                                        CrewReport crewReport = crewReports.get(0);
                                        if (type == 1){
                                            // The remembered values are updated before setText, so
                                            // the watchers fired by setText see unchanged text and
                                            // start no further search.
                                            edit_name_old = crewReport.getCrewName();
                                            edit_phone_old = crewReport.getPhoneNo();
                                            edit_name.setText(crewReport.getCrewName());
                                            edit_phone.setText(crewReport.getPhoneNo());
                                        }else if (type == 2){
                                            edit_card_num_old = crewReport.getCertNo();
                                            edit_phone_old = crewReport.getPhoneNo();
                                            edit_card_num.setText(crewReport.getCertNo());
                                            edit_phone.setText(crewReport.getPhoneNo());
                                        }else if (type ==3){
                                            edit_card_num_old = crewReport.getCertNo();
                                            edit_name_old = crewReport.getCrewName();
                                            edit_card_num.setText(crewReport.getCertNo());
                                            edit_name.setText(crewReport.getCrewName());
                                        }
                                    }
                                } else {
                                    // A nonzero result code shows the server's message as a short
                                    // toast.
                                    NToast.shortToast(mContext, resultJson.getMessage());
                                }
                            } catch (Exception e) {
                                NToast.shortToast(mContext, e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                }

            }
        }).start();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Cancel reports the current texts with confirm false and then closes the dialog.
                if (listener != null) {
                    listener.onClick(this, mData,edit_card_num.getText().toString(),edit_name.getText().toString(),edit_phone.getText().toString(), false);
                }
                dismiss();
                break;
            case R.id.img_close:
                // The close icon dismisses only when a listener is set, and calls no callback.
                if (listener != null) {
                    dismiss();
                }
                break;
            case R.id.submit:
                // The certificate number is required; without it a toast shows and nothing is
                // reported.
                if (TextUtils.isEmpty(edit_card_num.getText().toString())){
                    NToast.shortToast(mContext,"id不可为空！");
                    return;
                }
                if (listener != null) {
                    // The image URL is the base from the upload.url system property, or the
                    // built-in default, followed by LocationService/upload/imgs/, the certificate
                    // number and .jpg; for example, number 123 ends in imgs/123.jpg. It is written
                    // into the report before the callback.
                    String url = System.getProperty("upload.url", "https://www.tracking-service.example/") + "LocationService/upload/imgs/"+edit_card_num.getText().toString()+".jpg";
                    mData.setImgUrl(url);
                    // The dialog stays open after submit; closing it is left to the listener.
                    listener.onClick(this,mData, edit_card_num.getText().toString(),edit_name.getText().toString(),edit_phone.getText().toString(), true);
                }
                break;
        }
    }



    @Override
    public void show() {
        super.show();
        //设置窗口弹出动画
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);
    }
}
