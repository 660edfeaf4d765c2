/*
 * Renders devices in a group membership list. Each row shows name and number text, plus a state
 * label, icon and color chosen from the device's state flags. Button visibility depends on the
 * current user from JiMiUserManager and on the device's group membership. Every tap, including
 * accept, refuse, quit and remove, goes to the single GroupAdapter.OnDeviceClickListener along
 * with this adapter, the tapped view and the device, so the receiver tells actions apart by view
 * id. Exceptions during binding are swallowed.
 */
package com.company.project.adapter;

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

public class DeviceAdapter extends BaseQuickAdapter<Device, BaseViewHolder> {

    /**
     * Receives all taps from this adapter. It may be null, in which case taps are ignored, because
     * the check runs at click time.
     */
    private GroupAdapter.OnDeviceClickListener onDeviceClickListener;

    public DeviceAdapter(GroupAdapter.OnDeviceClickListener onDeviceClickListener) {
        super(R.layout.item_device);
        this.onDeviceClickListener = onDeviceClickListener;
    }

    @Override
    protected void convert(final BaseViewHolder helper, final Device item) {

        try {
            helper.setText(R.id.text_name, "船名号：" + item.getShipName());
            helper.setText(R.id.text_device_number, "设备号：" + item.getDeviceId());

            // Here the warn button is always shown and the law button always hidden, unlike
            // DeviceListAdapter, which switches them by user role.
            Button warnButton = (Button) helper.getView(R.id.btn_warn);
            Button lawButton = (Button) helper.getView(R.id.btn_law);
            lawButton.setVisibility(View.GONE);
            warnButton.setVisibility(View.VISIBLE);

            // Each branch below overwrites these defaults, so -1 never reaches setImageResource or
            // getColor.
            String stateString = "";
            int drawableId = -1;
            int colorId = -1;

            // The checks are ordered and the first true flag wins. For example, a device for which
            // both isNeighborJingZhi and isNeighborXingShi return true gets the first set. When no
            // flag holds, the fourth set is used.
            if (item.isNeighborJingZhi()) {
                stateString = "静止";
                drawableId = R.mipmap.orange_ship;
                colorId = R.color.color_F77E06;
            } else if (item.isNeighborXingShi()) {
                stateString = "行驶中";
                drawableId = R.mipmap.lvchuan;
                colorId = R.color.color_21D06B;
            } else if (item.isNeighborZhuXiao()) {
                stateString = "注销";
                drawableId = R.mipmap.red_fork_ship;
                colorId = R.color.color_989898;
            } else {
                stateString = "离线";
                drawableId = R.mipmap.icon_ship;
                colorId = R.color.color_4D4D4D;
            }


            if (!TextUtils.isEmpty(item.getCarrierIconUrl())) {
                // Copied into a final local so the anonymous listener can read it. If the remote
                // icon fails to load, the state icon is shown instead.
                final int finalDrawableId = drawableId;
                ImageLoader.getInstance().displayImage(item.getCarrierIconUrl(), (ImageView) helper.getView(R.id.img_type), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        try {
                            if (view instanceof ImageView)
                                ((ImageView) view).setImageResource(finalDrawableId);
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
            } else
                helper.setImageResource(R.id.img_type, drawableId);

            helper.setText(R.id.text_device_state, stateString);
            // The color resource is resolved through the Resources of the img_type view. Each
            // branch above sets colorId to a valid color id.
            helper.setTextColor(R.id.text_device_state, helper.getView(R.id.img_type).getResources().getColor(colorId));

            Button jieBangButton = (Button) helper.getView(R.id.btn_jie_bang);
            // Users of type "1" never see the unbind button. Other users see it only on devices
            // whose userId equals the logged-in user's id.
            if ("1".equals(JiMiUserManager.getInstance().getCurrentUser().getUserType())) {
                jieBangButton.setVisibility(View.GONE);
            } else {
                if (TextUtils.equals(item.getUserId(), JiMiUserManager.getInstance().getCurrentUseUserId())) {
                    jieBangButton.setVisibility(View.VISIBLE);
                } else {
                    jieBangButton.setVisibility(View.GONE);
                }
            }

            LinearLayout operationContainer = (LinearLayout) helper.getView(R.id.operation_container);
            // The operation row is visible only when getShowOperation() is exactly 1; any other
            // value hides it.
            if (item.getShowOperation() == 1) {
                operationContainer.setVisibility(View.VISIBLE);
            } else {
                operationContainer.setVisibility(View.GONE);
            }

            // Fresh listeners are set on every bind, replacing those left by the holder's previous
            // item, so each tap reports the device now shown.
            addListener(helper, item);

            /**
             * 处理群的逻辑
             */

            boolean isCurrentUserCreator = TextUtils.equals(item.getCreateGroupUser(), item.getUserId());
            // isCurrentUserCreator compares the group creator with the device's userId, not with
            // the logged-in user. isCurrentUser compares the device's userId with the logged-in
            // user. The remove marker shows only when the logged-in user created the group and the
            // device belongs to someone else.
            boolean isCurrentUser = TextUtils.equals(item.getUserId(), JiMiUserManager.getInstance().getCurrentUseUserId());
            helper.setGone(R.id.tv_is_self, isCurrentUser);
            helper.setGone(R.id.tv_is_creator, isCurrentUserCreator);
            helper.setGone(R.id.tv_is_remove, TextUtils.equals(item.getCreateGroupUser(), JiMiUserManager.getInstance().getCurrentUseUserId()) && !isCurrentUser);

            // All group action views are hidden first, so a recycled row keeps none from its
            // previous item. The branch below reopens only the views that apply.
            helper.setGone(R.id.btn_quit, false);
            helper.setGone(R.id.btn_agree, false);
            helper.setGone(R.id.btn_refuse, false);
            helper.setGone(R.id.rl_handle, false);

            // Applies only to the logged-in user's own device in a group whose creator is not that
            // device's user. State "0" shows agree and refuse, state "1" shows quit, and any other
            // state shows none of them.
            if (!isCurrentUserCreator && isCurrentUser) {
                if (TextUtils.equals("0", item.getGroupMemberState())) {
                    helper.setGone(R.id.rl_handle, true);
                    helper.setGone(R.id.btn_agree, true);
                    helper.setGone(R.id.btn_refuse, true);
                    // Agree and refuse call the same listener method. The receiver distinguishes
                    // them by the id of v.
                    helper.getView(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onDeviceClickListener != null)
                                onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
                        }
                    });
                    helper.getView(R.id.btn_refuse).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onDeviceClickListener != null)
                                onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
                        }
                    });
                } else if (TextUtils.equals("1", item.getGroupMemberState())) {
                    helper.setGone(R.id.rl_handle, true);
                    helper.setGone(R.id.btn_quit, true);
                    helper.getView(R.id.btn_quit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onDeviceClickListener != null)
                                onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
                        }
                    });
                }
            } else {
                helper.setGone(R.id.rl_handle, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wires nine fixed views to the same callback, each passing the adapter, the tapped view and
     * the bound device. Because listeners are replaced on each bind, a tap always reports the
     * device currently in the row.
     */
    private void addListener(BaseViewHolder helper, final Device item) {
        helper.getView(R.id.btn_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceClickListener != null)
                    onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
            }
        });
        helper.getView(R.id.btn_map_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceClickListener != null)
                    onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
            }
        });
        helper.getView(R.id.btn_warn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceClickListener != null)
                    onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
            }
        });
        helper.getView(R.id.btn_law).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceClickListener != null)
                    onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
            }
        });
        helper.getView(R.id.btn_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceClickListener != null)
                    onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
            }
        });
        helper.getView(R.id.btn_jie_bang).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceClickListener != null)
                    onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
            }
        });
        helper.getView(R.id.img_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceClickListener != null)
                    onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
            }
        });

        helper.getView(R.id.content_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceClickListener != null)
                    onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
            }
        });

        helper.getView(R.id.tv_is_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDeviceClickListener != null)
                    onDeviceClickListener.onDeviceClick(DeviceAdapter.this, v, item);
            }
        });
    }

}
