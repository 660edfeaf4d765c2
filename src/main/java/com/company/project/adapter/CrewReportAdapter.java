/*
 * Lists crew reports, each showing its certificate number and a photo. Edit and remove are
 * registered as child clicks. The photo is loaded by URL through the shared Universal Image Loader
 * instance, and a row without a URL shows the app logo instead. Any exception while binding is
 * swallowed, so a bad row is left partly bound rather than crashing the list.
 */
package com.company.project.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.CrewReport;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class CrewReportAdapter extends BaseQuickAdapter<CrewReport, BaseViewHolder> {

    /**
     * Uses the fixed item_crew_report layout and passes no data list, so rows must be supplied
     * later through the adapter's data-setting methods.
     */
    public CrewReportAdapter() {
        super(R.layout.item_crew_report);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final CrewReport item) {

        try {
            helper.setText(R.id.tv_id_card, item.getCertNo());
            // Taps on btn_edit and btn_remove go to the adapter's child-click listener, which
            // identifies the row by its position.
            helper.addOnClickListener(R.id.btn_edit);
            helper.addOnClickListener(R.id.btn_remove);

            // TextUtils.isEmpty treats both null and "" as missing, so either one goes to the logo
            // branch.
            if (!TextUtils.isEmpty(item.getImgUrl())) {

                ImageLoader.getInstance().displayImage(item.getImgUrl(), (ImageView)helper.getView(R.id.img_photo), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    // On failure this asks for the same URL again three seconds later (posted,
                    // so the UI thread is not blocked), with no listener, so it retries only once.
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ImageLoader.getInstance().displayImage(item.getImgUrl(), (ImageView)helper.getView(R.id.img_photo));
                            }
                        }, 3000);

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else {
                // Setting the logo explicitly matters on recycled holders. Without it, a holder
                // that earlier showed a loaded photo would keep showing that photo.
                helper.setImageResource(R.id.img_photo, R.mipmap.logo);
            }
        } catch (Exception e) {
        }

    }

}
