/*
 * A two-level expandable list. Type 0 rows are GroupItem headers that expand or collapse their
 * children when tapped, and type 1 rows are Device entries. A device's state label, icon and color
 * come from one of two flag sets, chosen by the newDevices constructor flag. The warn, law and
 * unbind buttons depend on the logged-in user's role from JiMiUserManager. Device taps are
 * registered as child clicks for the owner's listener, while header taps are handled here. Items
 * of type 0 must be GroupItem and items of type 1 must be Device, or the casts in convert throw.
 */
package com.company.project.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.GroupItem;
import com.company.project.model.jimimodel.Device;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class DeviceListAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {
    /**
     * Used only to resolve state text colors in device rows.
     */
    private Context context;

    /**
     * Current pos in first level list,int type.
     */
    private int levelCurrentPosition;
    /**
     * False when built with the two-argument constructor; then state comes from isCancel,
     * isActive, isOffline and isMoving. True switches to isJingZhi, isXingShi and isZhuXiao.
     */
    private boolean newDevices;

    public DeviceListAdapter(List<MultiItemEntity> data, Context context) {
        super(data);
        this.context = context;
        // Type 0 maps to device_level0 and type 1 to device_level1; convert switches on these same
        // two numbers, and other types bind nothing.
        addItemType(0, R.layout.device_level0);
        addItemType(1, R.layout.device_level1);
    }

    public DeviceListAdapter(List<MultiItemEntity> data, Context context, boolean newDevices) {
        this(data, context);
        this.newDevices = newDevices;
    }

    @Override
    protected void convert(final BaseViewHolder helper, final MultiItemEntity item) {
        switch (helper.getItemViewType()) {
            case 0:

                GroupItem groupItem = (GroupItem) item;
                helper.setText(R.id.text_group_name, groupItem.getGroupName());
                // The arrow is set from the stored expanded state on every bind, because a
                // recycled header may have shown the opposite state.
                helper.setImageResource(R.id.img_expland, groupItem.isExpanded() ? R.mipmap.icon_onthepull : R.mipmap.icon_dropdown);
                helper.addOnClickListener(R.id.img_self_more);
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than bind time, because
                        // earlier expands or collapses shift the header's adapter position.
                        int pos = helper.getAdapterPosition();
                        levelCurrentPosition = pos;
                        Log.d(TAG, "Level 0 item pos: " + pos);
                        // The expanded state decides the direction: an expanded header swaps to
                        // the dropdown arrow and collapses its children at pos, and a collapsed
                        // header does the reverse.
                        if (groupItem.isExpanded()) {
                            helper.setImageResource(R.id.img_expland, R.mipmap.icon_dropdown);
                            collapse(pos);
                        } else {
                            helper.setImageResource(R.id.img_expland, R.mipmap.icon_onthepull);
                            expand(pos);
                        }
                    }
                });

                break;
            case 1:
                /**
                 * 设备点击事件
                 */
                helper.addOnClickListener(R.id.btn_position);
                helper.addOnClickListener(R.id.btn_map_route);
                helper.addOnClickListener(R.id.btn_warn);
                helper.addOnClickListener(R.id.btn_law);
                helper.addOnClickListener(R.id.btn_details);
                helper.addOnClickListener(R.id.btn_jie_bang);
                helper.addOnClickListener(R.id.img_type);
                // These registrations route each tap to the adapter's child-click listener, so the
                // owner picks the action by view id.
                helper.addOnClickListener(R.id.content_container);

                /**
                 * 开始取出设备数据解析
                 */
                final Device device = (Device) item;

                helper.setText(R.id.text_name, "船名号：" + device.getDeviceName());

                helper.setText(R.id.text_device_number, "设备号：" + device.getDeviceId());

                int drawableId = -1;
                int colorId = -1;
                String stateString = "";
                // In the old-flag path, cancelled or inactive outranks offline, and offline
                // outranks moving. For example, an active, online device that is not moving gets
                // the last set. The newDevices path checks its own flags in order, with the fourth
                // set as the fallback.
                if (!newDevices) {

                    if (device.isCancel() || !device.isActive()) {
                        stateString = "注销";
                        drawableId = R.mipmap.red_fork_ship;
                        colorId = R.color.color_989898;
                    } else {
                        if (device.isOffline()) {
                            stateString = "离线";
                            drawableId = R.mipmap.icon_ship;
                            colorId = R.color.color_4D4D4D;
                        } else {
                            if (device.isMoving()) {
                                stateString = "行驶中";
                                drawableId = R.mipmap.lvchuan;
                                colorId = R.color.color_21D06B;
                            } else {
                                stateString = "静止";
                                drawableId = R.mipmap.orange_ship;
                                colorId = R.color.color_F77E06;
                            }
                        }
                    }

                } else {

                    if (device.isJingZhi()) {
                        stateString = "静止";
                        drawableId = R.mipmap.orange_ship;
                        colorId = R.color.color_F77E06;
                    } else if (device.isXingShi()) {
                        stateString = "行驶中";
                        drawableId = R.mipmap.lvchuan;
                        colorId = R.color.color_21D06B;
                    } else if (device.isZhuXiao()) {
                        stateString = "注销";
                        drawableId = R.mipmap.red_fork_ship;
                        colorId = R.color.color_989898;
                    } else {
                        stateString = "离线";
                        drawableId = R.mipmap.icon_ship;
                        colorId = R.color.color_4D4D4D;
                    }
                }

                if (!TextUtils.isEmpty(device.getCarrierIconUrl())) {
                    String url = device.getCarrierIconUrl();
                    // Copied into a final local so the listener can fall back to the state icon if
                    // the remote icon fails to load.
                    final int finalDrawableId = drawableId;
                    ImageLoader.getInstance().displayImage(url, (ImageView) helper.getView(R.id.img_type), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            //加载失败，显示默认图片
                            try {
                                if (view instanceof ImageView) {
                                    ((ImageView) view).setImageResource(finalDrawableId);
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
                    helper.setImageResource(R.id.img_type, drawableId);
                }

                helper.setText(R.id.text_device_state, stateString);
                // Each branch above assigns colorId, so the -1 default never reaches getColor.
                helper.setTextColor(R.id.text_device_state, context.getResources().getColor(colorId));

                Button warnButton = (Button) helper.getView(R.id.btn_warn);
                Button lawButton = (Button) helper.getView(R.id.btn_law);
                // Organization users get the law button in place of warn. Law-enforcement users
                // get bg_result_button and other organization users get bg_result_button_enable.
                // Non-organization users get warn only.
                if (JiMiUserManager.getInstance().isOrganizationUser()) {
                    warnButton.setVisibility(View.GONE);
                    if (JiMiUserManager.getInstance().isLawEnforcementUser()) {
                        lawButton.setVisibility(View.VISIBLE);
                        lawButton.setBackgroundResource(R.drawable.bg_result_button);
                    } else {
                        lawButton.setVisibility(View.VISIBLE);
                        lawButton.setBackgroundResource(R.drawable.bg_result_button_enable);
                    }
                } else {
                    warnButton.setVisibility(View.VISIBLE);
                    lawButton.setVisibility(View.GONE);
                }

                Button jieBangButton = (Button) helper.getView(R.id.btn_jie_bang);
                // Unlike DeviceAdapter, users not of type "1" see unbind on every device, whoever
                // owns it.
                if ("1".equals(JiMiUserManager.getInstance().getCurrentUser().getUserType())) {
                    jieBangButton.setVisibility(View.GONE);
                } else {
                    jieBangButton.setVisibility(View.VISIBLE);
                }

                LinearLayout operationContainer = (LinearLayout) helper.getView(R.id.operation_container);
                // The operation row shows only when getShowOperation() equals 1, so a recycled row
                // with another value hides it again.
                if (device.getShowOperation() == 1) {
                    operationContainer.setVisibility(View.VISIBLE);
                } else {
                    operationContainer.setVisibility(View.GONE);
                }
                break;
        }
    }

}
