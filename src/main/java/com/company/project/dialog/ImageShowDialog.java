/*
 * Shows a list of image paths as swipeable, zoomable pages in a full-screen dialog that opens at a
 * chosen position. onCreate inflates the layout, then initView stretches the window to full size
 * and initViewPager builds one PhotoView per path, hands the views to the pager adapter and
 * selects the start page. A "current/total" label is set while the pages are built and is
 * refreshed in onPageSelected, which also keeps index in step with the pager. show refuses to open
 * when the path list is null or empty. A tap on any image or on the content container dismisses
 * the dialog.
 */
package com.company.project.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.adapter.PagerAdapterEx;
import com.company.project.utils.AppUtils;
import com.company.project.utils.CommonUtils;
import com.company.project.view.CustomViewPager;
import com.github.chrisbanes.photoview.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class ImageShowDialog extends Dialog implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private TextView text_pic;//页码
    private CustomViewPager mPager;
    /**
     * One PhotoView per entry of imgInfos, in the same order, so pager position i shows
     * imgInfos.get(i).
     */
    private List<View> views;

    /**
     * Zero-based position of the image on screen; the constructor sets it and onPageSelected
     * updates it.
     */
    private int index = 0;
    private Context mContext;
    private List<String> imgInfos;


    /**
     * Leaves imgInfos null, so show() on a dialog built this way returns without displaying
     * anything.
     */
    protected ImageShowDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        mContext = context;
    }

    /**
     * index should lie in [0, imgInfos.size()); for example, index 2 with 5 paths opens on the
     * third image with the label "3/5".
     */
    public ImageShowDialog(Context context, int index, List<String> imgInfos) {
        super(context, R.style.common_dialog);
        mContext = context;
        this.index = index;
        this.imgInfos = imgInfos;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_show);
        // A transparent window background means only the layout's own content is drawn.
        getWindow().setBackgroundDrawableResource(R.color.transparent);
        setCanceledOnTouchOutside(true); // 点击Dialog外部时关闭
        initView();
    }


    private void initView() {
        // The window is resized before any views are looked up, so the pages are laid out in the
        // full-size window.
        setFullScreen();

        text_pic = (TextView) findViewById(R.id.text_pic);
        mPager = (CustomViewPager) findViewById(R.id.view_pager);

        views = new ArrayList<>();
        // The container shares onClick with the images, so tapping empty space around a picture
        // also closes the dialog.
        findViewById(R.id.ll_photo_content).setOnClickListener(this);
        initViewPager();
    }

    private void initViewPager() {
        Point point = CommonUtils.getScreenMetrics(mContext);
        int SW = point.x;
        // Every page gets the screen width and wraps its height; with adjustViewBounds the height
        // follows the image's aspect ratio.
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(SW, LinearLayout.LayoutParams.WRAP_CONTENT);
        int size = imgInfos.size();
        text_pic.setText((index + 1) + "/" + size);

        // 如果图片只有一张不需要显示页码
        if (size <= 1) {
            // With one image or none, the bottom bar holding the page label is hidden.
            findViewById(R.id.ll_picture_bottom).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_picture_bottom).setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < size; i++) {
            String imgPath = imgInfos.get(i);
            PhotoView img_view = new PhotoView(mContext);
            img_view.setLayoutParams(mParams);
            img_view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            img_view.setAdjustViewBounds(true);
            // Caps each view at five screen widths in both directions; on a 1080 px wide screen
            // the cap is 5400 px.
            img_view.setMaxWidth(SW * 5);
            img_view.setMaxHeight(SW * 5);
            AppUtils.setCenterInsideImageShow(mContext, imgPath, img_view);
            img_view.setOnClickListener(this);
            views.add(img_view);
        }
        // The adapter must be set before setCurrentItem, because ViewPager ignores setCurrentItem
        // while it has no adapter or no pages.
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(new PagerAdapterEx(views));
        mPager.setCurrentItem(index);
    }


    @Override
    public void onClick(View v) {
        // Every click registered on this dialog, whether on an image or the container, simply
        // dismisses it.
        dismiss();
    }

    private void setFullScreen() {
        // Removing the decor view's padding lets the MATCH_PARENT size below reach the screen
        // edges.
        getWindow().getDecorView().setPadding(0, 0, 0, 0);
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
    }

    @Override
    public void show() {
        // A null or empty list returns before super.show(), so the dialog never appears and
        // onCreate does not run.
        if (imgInfos == null)
            return;
        if (imgInfos.size() == 0)
            return;

        super.show();
        // The animation is applied after the window exists, which super.show() guarantees.
        getWindow().setWindowAnimations(R.style.dialogWindowAnim);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        index = position;
        // Converts the zero-based position to the 1-based label; position 0 of 4 images reads
        // "1/4".
        text_pic.setText((position + 1) + "/" + imgInfos.size());

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
