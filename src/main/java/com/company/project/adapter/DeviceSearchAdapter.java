/*
 * Binds each Device to a search-result row. The row shows the name and device number, a status
 * label, colour and fallback icon chosen from the device's cancel, active, offline and moving
 * flags, and action buttons whose visibility and enabled state depend on the current user held by
 * JiMiUserManager. convert settles the status values first because both the remote icon's failure
 * callback and the local icon branch reuse iconRes. Child clicks are registered with the base
 * adapter, so the host's item-child click listener receives them by view id.
 */
package com.company.project.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.jimimodel.Device;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class DeviceSearchAdapter extends BaseQuickAdapter<Device, BaseViewHolder> {


    /**
     * Used only to resolve the colour resource for the status label.
     */
    private Context context;

    public DeviceSearchAdapter(int layoutResId, List<Device> data, Context context) {
        super(layoutResId, data);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, final Device item) {
        // Appending "" makes a null name show as the text "null" instead of passing null to
        // setText.
        helper.setText(R.id.text_name, item.getDeviceName() + "");
        helper.setText(R.id.text_device_number, "设备号：" + item.getDeviceId());

        // Each branch below assigns all three exactly once, which keeps iconRes effectively final
        // so the anonymous image listener can capture it.
        int colorRes;
        int iconRes;
        String deviceState;
        // A device counts as live only when it is not cancelled and is active; any other mix, for
        // example active but cancelled, falls to the grey cancelled state. Among live devices the
        // offline check comes first, so a device flagged both offline and moving shows as offline.
        if (!item.isCancel() && item.isActive()) {
            if (item.isOffline()) {
                colorRes = R.color.color_4D4D4D;
                iconRes = R.mipmap.icon_ship;
                deviceState = "离线";
            } else if (item.isMoving()) {
                colorRes = R.color.color_21D06B;
                iconRes = R.mipmap.lvchuan;
                deviceState = "行驶中";
            } else {
                colorRes = R.color.color_F77E06;
                iconRes = R.mipmap.orange_ship;
                deviceState = "静止";
            }
        } else {
            colorRes = R.color.color_989898;
            iconRes = R.mipmap.red_fork_ship;
            deviceState = "注销";
        }


        // With a carrier icon URL the image loads asynchronously; without one the state icon is
        // set at once.
        if (!TextUtils.isEmpty(item.getCarrierIconUrl())) {
            ImageLoader.getInstance().displayImage(item.getCarrierIconUrl(), (ImageView) helper.getView(R.id.img_type), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // Only a failed load falls back to the state icon. Started, complete and
                    // cancelled do nothing, so a cancelled load keeps whatever image the recycled
                    // ImageView held.
                    try {
                        if (view instanceof ImageView) {
                            ImageView iv = (ImageView) view;
                            iv.setImageResource(iconRes);
                        }
                    } catch (Exception e) {

                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        } else {
            helper.setImageResource(R.id.img_type, iconRes);
        }


        helper.setText(R.id.text_device_state, deviceState);
        // Resources.getColor(int) is the single-argument form, which resolves the colour without a
        // theme.
        helper.setTextColor(R.id.text_device_state, context.getResources().getColor(colorRes));
        Button btnJieBang = helper.getView(R.id.btn_jie_bang);
        // User type "1" hides the unbind button; the enabled state and background set at the end
        // still apply to the hidden view.
        if ("1".equals(JiMiUserManager.getInstance().getCurrentUser().getUserType())) {
            btnJieBang.setVisibility(View.GONE);
        } else {
            btnJieBang.setVisibility(View.VISIBLE);
        }

        Button btnLaw = helper.getView(R.id.btn_law);
        // Organization users always see the law button. Law-enforcement users get the active
        // background and others the dimmed one, but only the background differs, so the button
        // stays clickable in both cases.
        if (JiMiUserManager.getInstance().isOrganizationUser()) {
            if (JiMiUserManager.getInstance().isLawEnforcementUser()) {
                btnLaw.setVisibility(View.VISIBLE);
                btnLaw.setBackgroundResource(R.drawable.bg_result_button);
            } else {
                btnLaw.setVisibility(View.VISIBLE);
                btnLaw.setBackgroundResource(R.drawable.bg_result_button_enable);
            }
        } else {
            btnLaw.setVisibility(View.GONE);
        }

        final LinearLayout operationContainer = helper.getView(R.id.operation_container);

        // Only the exact value 1 shows the operation row; 0 or any other value hides it.
        if (item.getShowOperation() == 1) {
            operationContainer.setVisibility(View.VISIBLE);
        } else {
            operationContainer.setVisibility(View.GONE);
        }

        // Registering ids lets the host tell which view in the row was tapped; btn_jie_bang and
        // btn_law are registered even when hidden.
        helper.addOnClickListener(R.id.img_type);
        helper.addOnClickListener(R.id.content_container);
        helper.addOnClickListener(R.id.btn_position);
        helper.addOnClickListener(R.id.btn_map_route);
        helper.addOnClickListener(R.id.btn_warn);

        helper.addOnClickListener(R.id.btn_details);
        helper.addOnClickListener(R.id.btn_jie_bang);
        helper.addOnClickListener(R.id.btn_law);


        View jieButton = helper.getView(R.id.btn_jie_bang);
        // The unbind button is enabled only when the current user id equals the device's final
        // user id. TextUtils.equals also returns true when both are null.
        if (TextUtils.equals(JiMiUserManager.getInstance().getCurrentUseUserId(), item.getFinalUserId())) {
            jieButton.setEnabled(true);
            helper.setBackgroundRes(R.id.btn_jie_bang, R.drawable.bg_result_button);
        } else {
            jieButton.setEnabled(false);
            helper.setBackgroundRes(R.id.btn_jie_bang, R.drawable.bg_result_button_enable);
        }
    }
}
