/*
 * Shows one tab of a device list: it fetches the groups matching a keyword and an online state,
 * then each group's devices, and lists them as expandable group rows with device children.
 * newInstance stores the type, title, count and keyword in the arguments, onCreate turns the type
 * into a server online flag, and onCreateView builds the list through initView, which ends by
 * calling loadGroups. loadGroups runs the requests on a background thread, loadDevices attaches
 * each group's devices on the main thread, and notifyDataSetChanged then flattens the groups into
 * adapter items. Row buttons open map, track, alert, detail or enforcement screens, or ask the
 * host MainActivity to unbind a device.
 */
package com.company.project.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.activity.DeviceDetailsActivity;
import com.company.project.activity.MainActivity;
import com.company.project.activity.MobileLawEnforcementActivity;
import com.company.project.activity.TianDiMapActivity;
import com.company.project.activity.WarnNotifyActivity;
import com.company.project.adapter.DeviceListAdapter;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultListJson;
import com.company.project.model.GroupInfo;
import com.company.project.model.GroupItem;
import com.company.project.model.jimimodel.Device;
import com.company.project.server.DataServer;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SubListFragmentNew extends Fragment {
    /**
     * Bundle keys, as newInstance writes them and onCreate reads them: param1 holds the total
     * count, param2 the type, param3 the title and param4 the keyword.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    /**
     * Count that getTitle shows in parentheses; it comes from the arguments or setTotalCount, not
     * from the loaded data.
     */
    private int totalCount;
    private int type = TYPE_ALL;
    private String title = "全部";
    private String parameter;//查询条件关键词
    private String onlineFlag;//在线T 离线F 未入网N 为空：全部

    private RecyclerView rv_list;
    private DeviceListAdapter mAdapter;

    /**
     * Tab types; onCreate turns 1, 2 and 3 into the flags T, F and N, and any other value into an
     * empty flag.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_ONLINE = 1;
    public static final int TYPE_OFFLINE = 2;
    public static final int TYPE_CANCEL = 3;

    private OrdinaryDialog ordinaryDialog;
    /**
     * Id of the device whose unbind button was pressed last; the dialog callback reads it when the
     * user confirms.
     */
    private String selectDeviceId;

    /**
     * Factory that passes the values through the arguments Bundle, so they are restored when the
     * system recreates the fragment.
     */
    public static SubListFragmentNew newInstance(int type, String title, int totalCount, String parameter) {
        SubListFragmentNew fragment = new SubListFragmentNew();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, totalCount);
        args.putInt(ARG_PARAM2, type);
        args.putString(ARG_PARAM3, title);
        args.putString(ARG_PARAM4, parameter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            totalCount = getArguments().getInt(ARG_PARAM1, 0);
            type = getArguments().getInt(ARG_PARAM2, TYPE_ALL);
            title = getArguments().getString(ARG_PARAM3, "全部");
            parameter = getArguments().getString(ARG_PARAM4, "");

            // For example, type 2 gives flag F, which loadGroups and loadDevices append to their
            // URLs as onlineFlag=F.
            if (type == TYPE_ONLINE) {
                onlineFlag = "T";
            } else if (type == TYPE_OFFLINE) {
                onlineFlag = "F";
            } else if (type == TYPE_CANCEL) {
                onlineFlag = "N";
            } else {
                onlineFlag = "";
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sub_list, container, false);
        initView(view);
        return view;
    }

    /**
     * Sets up the vertical list, the unbind dialog and the row click handling, then starts the
     * first load; because onCreateView calls it, every new view reloads the data.
     */
    private void initView(View rootView) {
        rv_list = rootView.findViewById(R.id.rv_list);
        rv_list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts empty and shows the empty layout until notifyDataSetChanged supplies
        // items.
        mAdapter = new DeviceListAdapter(new ArrayList<>(), getActivity(), true);
        mAdapter.setEmptyView(R.layout.view_empty, rv_list);
        rv_list.setAdapter(mAdapter);

        ordinaryDialog = new OrdinaryDialog(getActivity(), new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // Only a confirmed dialog sends the request; the host must be MainActivity, which
                // receives the unbind request for selectDeviceId after the loading dialog is
                // shown.
                if (confirm) {
                    LoadDialog.show(getActivity());
                    ((MainActivity) getActivity()).request(selectDeviceId, CommConstants.NET_UNBIND_DEVICE);
                }
            }
        });
        ordinaryDialog.setContent("是否确定解绑？");
        ordinaryDialog.setShowCancel(true);

        mAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(final BaseQuickAdapter adapter, View view, final int position) {
                // Items are either group headers or devices; only devices get button handling, and
                // the id of the clicked child view picks the action.
                Object object = adapter.getItem(position);
                if (object instanceof GroupItem) {
                    final GroupItem groupItem = (GroupItem) object;
                } else if (object instanceof Device) {
                    final Device device = (Device) object;
                    if (view.getId() == R.id.btn_position) {
                        MainActivity fragmentActivity = (MainActivity) getActivity();
                        Intent intent = new Intent(fragmentActivity, TianDiMapActivity.class);
                        // Status text for the map screen: onlineFlag 0 gives the offline label,
                        // otherwise it is empty, and activeFlag 0 then replaces either one with
                        // the not-activated label, so a device with both flags 0 shows
                        // not-activated.
                        String deviceStateStr;
                        if ("0".equals(device.getOnlineFlag())) {
                            deviceStateStr = "离线";
                        } else {
                            deviceStateStr = "";
                        }
                        if ("0".equals(device.getActiveFlag())) {
                            deviceStateStr= "未激活";
                        }
                        intent.putExtra("stateText", deviceStateStr);
                        intent.putExtra("type", 3);
                        intent.putExtra("title", device.getDeviceName());
                        // Reading the map type casts the host's first fragment to GaoDeFragment;
                        // any exception here, including one from turning the device into JSON, is
                        // printed and the map screen does not open.
                        try {
                            MainActivity mainActivity = (MainActivity) getActivity();
                            if (mainActivity != null) {
                                intent.putExtra("dituType", ((GaoDeFragment) mainActivity.getFragments().get(0)).getDituType());
                            }
                            intent.putExtra("deviceDatas", JsonUtils.beanToJson(device));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (view.getId() == R.id.btn_map_route) {
                        // Track playback uses the same map activity with type 1, and passes the
                        // id, type and name separately instead of the device JSON.
                        Intent intent = new Intent(getActivity(), TianDiMapActivity.class);
                        intent.putExtra("deviceId", device.getDeviceId());
                        intent.putExtra("title", "轨迹回放");
                        intent.putExtra("deviceType", device.getDeviceType());
                        intent.putExtra("deviceName", device.getDeviceName());
                        intent.putExtra("type", 1);
                        MainActivity mainActivity = (MainActivity) getActivity();
                        if (mainActivity != null) {
                            intent.putExtra("dituType", ((GaoDeFragment) mainActivity.getFragments().get(0)).getDituType());
                        }
                        startActivity(intent);
                    } else if (view.getId() == R.id.btn_warn) {
                        Intent intent = new Intent(getActivity(), WarnNotifyActivity.class);
                        intent.putExtra("deviceId", device.getDeviceId());
                        intent.putExtra("title", "告警列表");
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    } else if (view.getId() == R.id.btn_details) {
                        Intent intent = new Intent(getActivity(), DeviceDetailsActivity.class);
                        intent.putExtra("deviceId", device.getDeviceId());
                        intent.putExtra("title", "设备详情");
                        startActivity(intent);
                    } else if (view.getId() == R.id.btn_jie_bang) {
                        // Stored before the dialog is shown, because the dialog callback gets no
                        // item position.
                        selectDeviceId = device.getDeviceId();
                        ordinaryDialog.show();
                    } else if (view.getId() == R.id.img_type) {
                        // The type icon and the row body both flip showOperation between 0 and 1
                        // and redraw only this row.
                        device.setShowOperation(device.getShowOperation() == 0 ? 1 : 0);
                        adapter.notifyItemChanged(position);
                    } else if (view.getId() == R.id.content_container) {
                        device.setShowOperation(device.getShowOperation() == 0 ? 1 : 0);
                        adapter.notifyItemChanged(position);

                    } else if (view.getId() == R.id.btn_law) {
                        //执法端
                        if (JiMiUserManager.getInstance().isOrganizationUser() &&
                                JiMiUserManager.getInstance().isLawEnforcementUser()) {
                            // The enforcement screen opens only for a user who is both an
                            // organization user and a law-enforcement user; any other user gets a
                            // toast.
                            Intent intent = new Intent(getContext(), MobileLawEnforcementActivity.class);
                            intent.putExtra("shipNo", device.getShipNo());
                            startActivity(intent);
                        } else {
                            NToast.shortToast(getContext(), "您不是执法用户，无权限操作！");
                        }
                    }
                }
            }
        });

        loadGroups();
    }

    /**
     * Groups from the last successful load; the background thread writes them and the delayed
     * main-thread update reads them.
     */
    List<GroupInfo> groupInfos = null;

    /**
     * Shows the loading dialog, then on a new thread fetches the groups and, one after another,
     * each group's devices with blocking calls; the keyword is URL-encoded as UTF-8, while the
     * flag is appended as it is.
     */
    public void loadGroups() {
        LoadDialog.show(getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "/LocationService/api.Servlet?method=GetGroups1" + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&logUserReg="
                            + JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag() + "&keyword=" + URLEncoder.encode(parameter, "UTF-8") + "&onlineFlag=" + onlineFlag;
                    ResultListJson resultListJson = DataServer.getInstance(getActivity()).getResultListSync(url, GroupInfo.class);
                    // A non-zero code only closes the loading dialog shown in loadGroups.
                    if (resultListJson.getCode() == 0) {
                        groupInfos = resultListJson.getData();
                        if (groupInfos != null && groupInfos.size() > 0) {
                            for (final GroupInfo groupInfo : groupInfos) {
                                // Each call blocks, so groups load in order on this thread; an
                                // exception in any device request jumps to the catch block, and
                                // the list is then not refreshed at all.
                                loadDevices(groupInfo);
                            }
                        }
                        // Every setDevices update was posted to the main thread before this one,
                        // so with the 1000 ms delay they run first and the refresh sees each
                        // group's devices.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged(groupInfos);
                                LoadDialog.dismiss(getContext());
                            }
                        }, 1000);
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                LoadDialog.dismiss(getContext());
                            }
                        });
                    }
                } catch (Exception e) {
                    // An exception, such as a network error or a null keyword in
                    // URLEncoder.encode, only closes the dialog after the same one-second delay,
                    // and the list keeps its old items.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialog.dismiss(getContext());
                        }
                    }, 1000);
                }
            }
        }).start();
    }

    /**
     * Runs on the loader thread, and its exceptions propagate to loadGroups; the result is applied
     * on the main thread, so the group's device list changes only there.
     */
    private void loadDevices(final GroupInfo groupInfo) throws Exception {
        String url = "/LocationService/api.Servlet?method=GetDevices1" + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&logUserReg="
                + JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag() + "&groupId=" + groupInfo.getGroupId() + "&keyword=" + URLEncoder.encode(parameter, "UTF-8") + "&onlineFlag=" + onlineFlag;
        final ResultListJson resultListJson = DataServer.getInstance(getActivity()).getResultListSync(url, Device.class);
        if (resultListJson.getCode() == 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    groupInfo.setDevices(resultListJson.getData());
                }
            });
        }
    }

    /**
     * Rebuilds the adapter data as one GroupItem per group with that group's devices as sub items,
     * then expands every group; for example, two groups with 3 and 0 devices give two headers and
     * three device rows.
     */
    public void notifyDataSetChanged(List<GroupInfo> groupInfos) {
        try {
            List<MultiItemEntity> data = new ArrayList<>();
            // An empty list shows a toast and sets empty data; for null, the loop below throws and
            // the empty catch ends the method without touching the adapter.
            if (groupInfos == null || groupInfos.size() == 0) {
                NToast.shortToast(getActivity(), "没有设备信息");
            }
            for (GroupInfo groupInfo : groupInfos) {
                GroupItem groupItem = new GroupItem();
                groupItem.setGroupId(groupInfo.getGroupId());
                groupItem.setGroupName(groupInfo.getGroupName());
                data.add(groupItem);
                if (groupInfo.getDevices() != null && groupInfo.getDevices().size() > 0) {
                    for (Device device : groupInfo.getDevices()) {
                        groupItem.addSubItem(device);
                    }
                }
            }
            // mAdapter stays null until initView runs, so a call before the view exists only
            // builds the list.
            if (mAdapter != null) {
                mAdapter.setNewData(data);
                mAdapter.expandAll();
            }

        } catch (Exception e) {
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * Example: title 全部 with count 12 gives 全部（12）, with full-width parentheses.
     */
    public String getTitle() {
        return title + "（" + getTotalCount() + "）";
    }

    public int getType() {
        return type;
    }


    public String getParameter() {
        return parameter;
    }

    /**
     * A new keyword takes effect only on the next loadGroups call; setting it here does not
     * reload.
     */
    public void setParameter(String parameter) {
        this.parameter = parameter;
    }
}
