/*
 * Base activity that puts each subclass's content inside a shared frame with a header bar, and
 * also acts as the callback for async data requests. onCreate installs the base layout and finds
 * the header views and the ViewFlipper container. The overridden setContentView methods then add
 * the subclass view into that container instead of replacing the window, so subclasses must call
 * them only after super.onCreate. Subclasses shape the header by overriding isShowToolbar and
 * getResId and by calling the visibility setters. The request overloads go through the shared
 * AsyncTaskManager with this activity as listener, and onSuccess and onFailure dismiss the loading
 * dialog and toast failure states. The class also hides the soft keyboard when a tap lands outside
 * the focused EditText, and starts camera or gallery pickers whose result returns under
 * PICTURE_FINISH_COMM.
 */
package com.company.project.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.company.project.R;
import com.company.project.server.DataServer;
import com.company.project.server.network.async.AsyncTaskManager;
import com.company.project.server.network.async.OnDataListener;
import com.company.project.utils.ActivityCollector;
import com.company.project.utils.StatusBarUtils;
import com.company.project.utils.Utils;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.io.File;
import java.util.Calendar;

/**
 * Abstract, so only subclasses are instantiated; implementing OnDataListener lets each instance
 * pass itself straight to AsyncTaskManager as the result listener.
 */
public abstract class BaseActivity extends FragmentActivity implements OnDataListener {
    /**
     * These codes are compared against the state argument in onFailure; a state with no branch
     * there, HTTP_NULL_CODE included, produces no toast.
     */
    public static final int HTTP_NULL_CODE = -400;
    public static final int HTTP_TIMEOUT_CODE = -300;
    public static final int HTTP_ERROR_CODE = -200;
    public static final int REQUEST_ERROR_CODE = -999;
    /**
     * Both takePhoto and selectPhoto use this request code, so a result handler cannot tell them
     * apart by request code alone.
     */
    protected static final int PICTURE_FINISH_COMM = 2;
    public static final int REQUEST_SUCCESS_CODE = 200;

    protected Context mContext;
    protected Button mBtnRight;
    protected TextView mTitle;

    protected ImageView img_left;
    private LinearLayout base_toolbar;
    // TOOLBAR
    private Toolbar toolbar;
    // HEAD RIGHT IMG
    private ImageView imgRight;
    // HEAD RIGHT TEXT VIEW
    protected TextView mHeadRightText;
    // HEAD LEFT TEXT VIEW
    protected TextView mHeadLeftText;
    // LAYOUT_CONTENT
    private ViewFlipper mContentView;
    /**
     * Time in milliseconds of the last offline toast; it starts at 0, so the first offline failure
     * always passes the 30-second check in onFailure.
     */
    private long lastShowTime;
    // 用户拍照后返回的照片路径
    protected Uri imgUri;
    protected LinearLayout mLayoutMore;
    protected DataServer mRequestManager;
    public AsyncTaskManager mAsyncTaskManager;

    protected View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityCollector.addActivity(this, this.getClass());
        // Portrait is forced on a fresh launch, or when the saved state has no "ore" string; a
        // subclass that saves a string under that key keeps its current orientation across
        // recreation.
        if (savedInstanceState == null || savedInstanceState.getString("ore") == null) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // super is called here because this class's own setContentView overloads add into
        // mContentView, which is still null at this point and would throw.
        super.setContentView(R.layout.layout_base);
        StatusBarUtils.transparencyBar(this);
        mContext = this;
        imgUri = null;
        // These lookups must follow the base layout inflation, because the header views and the
        // container belong to layout_base, not to the subclass layout.
        mContentView = (ViewFlipper) super.findViewById(R.id.layout_container);
        mHeadRightText = (TextView) findViewById(R.id.text_right);
        mHeadLeftText = (TextView) findViewById(R.id.text_left);
        img_left = (ImageView) super.findViewById(R.id.img_left);
        mBtnRight = (Button) super.findViewById(R.id.btn_right);
        imgRight = (ImageView) super.findViewById(R.id.img_right);
        mTitle = (TextView) super.findViewById(R.id.tv_title);


        toolbar = (Toolbar) super.findViewById(R.id.toolbar);
        base_toolbar = (LinearLayout) super.findViewById(R.id.base_toolbar);
        mLayoutMore = (LinearLayout) super.findViewById(R.id.ll_more);
        // 是否显示TOOLBAR
        if (isShowToolbar()) {
            base_toolbar.setVisibility(View.VISIBLE);
            // getResId returns a color resource id, which setBackgroundResource accepts directly.
            base_toolbar.setBackgroundResource(getResId());
            // From KitKat on, the header gets top padding equal to the status bar height so its
            // row sits below the status bar area; older versions get no padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                base_toolbar.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);

            } else {
                base_toolbar.setPadding(0, 0, 0, 0);
            }
        } else {
            // GONE removes the header from layout, so the content container takes its space.
            base_toolbar.setVisibility(View.GONE);

        }

        // Both shared instances are obtained with the application context, so they are not tied to
        // this activity's own context.
        mRequestManager = DataServer.getInstance(getApplicationContext());
        mAsyncTaskManager = AsyncTaskManager.getInstance(getApplicationContext());

    }

    @Override
    public void setContentView(View view) {
        // Weight 1 with MATCH_PARENT fills the container. Each call adds another child rather than
        // replacing, and a ViewFlipper shows one child at a time.
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        mContentView.addView(view, mLayoutParams);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent drops the XML root's layout params; the overload above
        // supplies its own params instead.
        setContentView(LayoutInflater.from(BaseActivity.this).inflate(layoutResID, null));
    }

    /**
     * Read both in onCreate and in setTitle; subclasses return false to hide the whole header.
     */
    protected boolean isShowToolbar() {
        return true;
    }

    /**
     * 改变TOOLBAR背景色
     */
    protected int getResId() {
        // Must be a color resource id. setTitle compares it by id, so only exactly
        // R.color.bg_title_white switches the title and back icon to their dark variants.
        return R.color.colorAccent;
    }

    /**
     * Acts only on the Toolbar view, not on base_toolbar, whose visibility onCreate sets from
     * isShowToolbar.
     */
    public void setToolbarVisibility(int visibility) {
        toolbar.setVisibility(visibility);
    }
    /**
     * 改变HEAD右边的IMAGE图片
     */


    public void setHeadRightImageVisibility(int visibility) {
        imgRight.setVisibility(visibility);
    }

    public void setHeadRightImageSrc(int resid) {
        imgRight.setImageResource(resid);
    }

    public void setHeadLeftButtonVisibility(int visibility) {
        // The left button is looked up on every call rather than cached in a field.
        findViewById(R.id.btn_left).setVisibility(visibility);
    }

    public void setHeadRightButtonVisibility(int visibility) {
        mBtnRight.setVisibility(visibility);
    }

    public void setHeadRightTextVisibility(int visibility) {
        mHeadRightText.setVisibility(visibility);
    }

    public void setHeadRightMoreVisibility(int visibility) {
        mLayoutMore.setVisibility(visibility);
    }

    public void setHeadLeftTextVisibility(int visibility) {
        mHeadLeftText.setVisibility(visibility);
    }

    @Override
    public void setTitle(int resid) {
        setTitle(getString(resid));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
        // The title color and back icon follow the header background. With getResId returning
        // bg_title_white you get a black title and a black arrow; any other color, such as the
        // default colorAccent, gives white ones.
        if (isShowToolbar()) {
            int resResId = getResId();
            if (resResId == R.color.bg_title_white) {
                mTitle.setTextColor(getResources().getColor(R.color.toolbar_title_black));
                img_left.setImageResource(R.mipmap.btn_return_black);
            } else {
                mTitle.setTextColor(getResources().getColor(R.color.toolbar_title_white));
                img_left.setImageResource(R.mipmap.btn_return_white);
            }
        }
    }

    public void setTitleVisibility(int visibility) {
        mTitle.setVisibility(visibility);
    }

    /**
     * The default left-button action behaves like the system back key.
     */
    public void onHeadLeftButtonClick(View v) {
        onBackPressed();
    }

    /**
     * Empty hook; subclasses override it to react to the right header button.
     */
    public void onHeadRightButtonClick(View v) {
    }

    public ImageView getHeadImgRight() {
        return imgRight;
    }

    public Button getHeadRightButton() {
        return mBtnRight;
    }

    /**
     * Replaces only the field; the button in the inflated header is untouched, and later calls
     * such as setHeadRightButtonVisibility act on the given button.
     */
    public void setHeadRightButton(Button mBtnRight) {
        this.mBtnRight = mBtnRight;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only an ACTION_UP with a focused view hides the keyboard, and the event is then consumed
        // by returning whether the keyboard was hidden. dispatchTouchEvent reaches this for
        // non-down events the window did not handle.
        if (getCurrentFocus() != null
                && event.getAction() == MotionEvent.ACTION_UP) {

            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            return manager.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // removeActivity pairs with addActivity in onCreate. cancelByTag drops the DataServer
        // requests tagged with this activity once it is destroyed.
        super.onDestroy();
        imgUri = null;
        LoadDialog.dismiss(mContext);
        Log.v(this.getLocalClassName(), "onDestroy...");
        ActivityCollector.removeActivity(this);
        DataServer.getInstance(mContext.getApplicationContext()).cancelByTag(this);
    }

    public void setHeadRightText(String text) {
        mHeadRightText.setText(text);
    }

    public TextView getHeadRightText() {
        return mHeadRightText;
    }

    public void setHeadLeftText(String text) {
        mHeadLeftText.setText(text);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        // Subclasses override this to do the work for each requestCode; this default gives a null
        // result for every code.
        return null;
    }

    public Uri getUriForFile(@NonNull Context context, @NonNull File file) {
        // An explicit check is needed because @NonNull is not enforced at runtime.
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.company.shequ.FileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        return uri;
    }

    protected void takePhoto() {
        try {
            // Launch camera to take photo for selected contact
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A fixed file name at the external storage root means each capture overwrites the
            // previous one; imgUri keeps the location for the result handler.
            imgUri = getUriForFile(mContext, new File(Environment.getExternalStorageDirectory(), "image.jpg"));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
            startActivityForResult(intent, PICTURE_FINISH_COMM);
        } catch (Exception e) {
            // Reached when no camera activity exists or the URI cannot be built; imgUri is cleared
            // so the handler does not read a stale location.
            e.printStackTrace();
            // No photo will be written there.
            imgUri = null;
            NToast.shortToast(mContext, "无法打开相机");
        }
    }

    protected void selectPhoto() {
        // The OPENABLE category limits results to content that ContentResolver can open as a
        // stream; the chosen URI comes back in the result intent, and imgUri is not changed.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, PICTURE_FINISH_COMM);
    }

    public TimePickerView getDatePickerOtherDialog(Calendar selectedDate, Calendar startDate, Calendar endDate, OnTimeSelectListener timeSelectListener) {
        // A null start defaults to 1 January 1900, since Calendar months are zero-based; a null
        // endDate is passed to the builder unchanged.
        if (startDate == null) {
            startDate = Calendar.getInstance();
            startDate.set(1900, 0, 1);
        }
        // The type flags show month, day, hour and minute and hide year and seconds; the label
        // array lines up with the same six positions.
        TimePickerView pickerView = new TimePickerBuilder(mContext, timeSelectListener)
                .setType(new boolean[]{false, true, true, true, true, false})
                .isDialog(true)
                .setCancelText("取消")
                .setSubmitText("确定")
                .setContentTextSize(17)
                .setTitleSize(18)
                .setTitleColor(Color.parseColor("#97979b"))
                .setLineSpacingMultiplier(2)
                .setRangDate(startDate, endDate)
                .setTitleText("选择日期")
                .setDate(selectedDate)
                .setOutSideCancelable(true)
                .isCyclic(true)
                .setLabel("", "月", "日", "时", "分", "")
                .build();
        //修改排版样式
        Dialog mDialog = pickerView.getDialog();
        if (mDialog != null) {
            // A full-width container anchored to the bottom with zero side margins, together with
            // bottom window gravity below, makes the dialog slide up from the screen bottom.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            params.leftMargin = 0;
            params.rightMargin = 0;
            pickerView.getDialogContainerLayout().setLayoutParams(params);
            Window dialogWindow = mDialog.getWindow();
            if (dialogWindow != null) {
                dialogWindow.setWindowAnimations(R.style.picker_view_slide_anim);//修改动画样式
                dialogWindow.setGravity(Gravity.BOTTOM);//改成Bottom,底部显示
            }
        }

        return pickerView;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // Subclasses that override this should call super so the loading dialog is still
        // dismissed.
        LoadDialog.dismiss(this);
    }


    @Override
    public void onFailure(int requestCode, int state, Object error) {
        LoadDialog.dismiss(mContext);
        // Example: offline with lastShowTime 0 shows connect_fail and records the time. Another
        // offline failure 10 seconds later fails the 30-second check and falls through to the
        // per-state toasts below.
        long sinceLastShowTime = System.currentTimeMillis() - lastShowTime;
        if (!Utils.isNetworkAvailable(mContext) && sinceLastShowTime > 30 * 1000) {
            NToast.shortToast(mContext, getString(R.string.connect_fail));
            lastShowTime = System.currentTimeMillis();
        } else {
            // A success state stays silent here; states matching no branch also show nothing.
            if (state == REQUEST_SUCCESS_CODE) {
                //请求成功，不提示
            } else if (state == HTTP_ERROR_CODE) {
                //网络状态较差 提示
                NToast.shortToast(mContext, getString(R.string.connect_fail));

            } else if (state == HTTP_TIMEOUT_CODE) {
                //网络超时 提示
                NToast.shortToast(mContext, mContext.getString(R.string.connect_overtime));

            } else if (state == REQUEST_ERROR_CODE) {
                NToast.shortToast(mContext, "请求失败");
            }
        }
    }

    /**
     * All three overloads silently do nothing while mAsyncTaskManager is null, and pass this
     * activity as the OnDataListener.
     */
    public void request(int id) {
        if (mAsyncTaskManager != null) {
            mAsyncTaskManager.request(id, BaseActivity.this);
        }
    }

    public void request(String params, int id) {
        if (mAsyncTaskManager != null) {
            mAsyncTaskManager.request(params, id, BaseActivity.this);
        }
    }

    public void request(int id, boolean showLoading) {
        if (mAsyncTaskManager != null) {
            mAsyncTaskManager.request(id, showLoading, BaseActivity.this);
        }
    }


    /**
     * 点击编辑内容以外区域隐藏软键盘
     *
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // On ACTION_DOWN the keyboard is hidden if the tap is outside the focused EditText, and
        // normal dispatch still runs so the tap reaches its target.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, event)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    // v is non-null here because isShouldHideInput returns true only for a
                    // non-null EditText.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                hideInputThing(v);//EditText作为view传进来
            }
            return super.dispatchTouchEvent(event);
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (getWindow().superDispatchTouchEvent(event)) {
            return true;
        }
        return onTouchEvent(event);
    }

    /**
     * 空实现，供子类在隐藏软键盘时重写
     */
    protected void hideInputThing() {

    }

    /**
     * Subclasses can override either overload; by default the View version delegates to the
     * no-argument one.
     */
    protected void hideInputThing(View v) {
        hideInputThing();
    }


    /**
     * 根据EditText所在坐标和用户点击的坐标相对比，来判断是否隐藏键盘，因为当用户点击EditText时则不能隐藏
     *
     * @param v
     * @param event
     * @return
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            v.getLocationInWindow(l);
            // Example: an EditText at window position (100, 200) sized 300x50 spans x 100–400 and
            // y 200–250. A tap at (150, 220) keeps the keyboard and shows the cursor, while (50,
            // 220) hides both; the strict comparisons treat taps exactly on an edge as outside.
            int left = l[0], top = l[1], bottom = top + v.getHeight(), right = left
                    + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) {
                // 点击EditText的事件，忽略它。
                ((EditText) v).setCursorVisible(true);
                return false;
            } else {
                ((EditText) v).setCursorVisible(false);
                return true;
            }
        }
        // With no focus, or focus on a view that is not an EditText, the keyboard is never hidden.
        return false;
    }


    /**
     * 取消网络请求
     */
    public void cancelRequest() {
        // Cancellation goes through the same shared manager the request overloads use.
        if (mAsyncTaskManager != null) {
            mAsyncTaskManager.cancelRequest();
        }
    }


    protected boolean showStatusBar() {
        return true;
    }

}
