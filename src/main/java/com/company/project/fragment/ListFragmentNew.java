/*
 * Shows three lists: groups of the current user, other groups, and device groups with their
 * devices, and turns taps on their rows into screens or server actions. The group lists arrive
 * through the public loadData and loadDataOther methods, after requestList has asked the host
 * MainActivity for them. The device list is fetched here by loadMyDeviceGroup, which makes one
 * call for the groups and then one call per group for its devices. Actions that change data show a
 * confirm dialog, make a blocking server call on a new Thread, and post the result back to the
 * main looper to update adapters and dismiss the loading dialog.
 */
package com.company.project.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.activity.AddBangActivity;
import com.company.project.activity.AddDeviceActivity;
import com.company.project.activity.DeviceDetailsActivity;
import com.company.project.activity.InviteMembersActivity;
import com.company.project.activity.MainActivity;
import com.company.project.activity.MobileLawEnforcementActivity;
import com.company.project.activity.SwithcAccountActivity;
import com.company.project.activity.TianDiMapActivity;
import com.company.project.activity.WarnNotifyActivity;
import com.company.project.adapter.DeviceListAdapter;
import com.company.project.adapter.GroupAdapter;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.GroupInfo;
import com.company.project.model.GroupItem;
import com.company.project.model.jimimodel.Device;
import com.company.project.server.DataServer;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.AddPopWindow;
import com.company.project.view.EditBangPopWindow;
import com.company.project.view.EditNameDialog;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the listener for both popup windows, the rename dialog, device button
 * clicks from both group adapters, and row child clicks from both group adapters. The device list
 * adapter uses its own anonymous listener instead.
 */
public class ListFragmentNew extends Fragment implements View.OnClickListener, AddPopWindow.CloseListener, EditBangPopWindow.CloseListener, GroupAdapter.OnDeviceClickListener, BaseQuickAdapter.OnItemChildClickListener, EditNameDialog.OnCloseListener {

    /**
     * Holds mAdapter, the current user's groups.
     */
    private RecyclerView rv_list;
    /**
     * Holds mOtherAdapter, the other groups. Its rows share every listener with rv_list.
     */
    private RecyclerView rv_other;
    /**
     * Holds mDeviceAdapter, whose flat data has GroupItem headers followed by their Device
     * children.
     */
    private RecyclerView rv_device;

    private ImageView imgSort;
    private ImageView imgRefresh;
    private ImageView imgAddDevice;
    private ImageView imgSwitchAccount;
    private long lastInterVal = 0;
    /**
     * Set in onAttach and cleared in onDetach, so onButtonPressed reaches the host only while the
     * fragment is attached.
     */
    private OnFragmentInteractionListener mListener;
    //群组列表
    private GroupAdapter mAdapter;
    //其它群组列表
    private GroupAdapter mOtherAdapter;
    //设备列表
    private DeviceListAdapter mDeviceAdapter;
    private EditNameDialog mEditNameDialog;
    /**
     * Created on the first tap of the add button and reused on later taps.
     */
    private AddPopWindow popWindow;
    private OrdinaryDialog ordinaryDialog;
    /**
     * The device that the shared unbind dialog acts on. Both btn_jie_bang branches write it just
     * before showing the dialog.
     */
    private String selectDeviceId;
    private Handler handler = new Handler();
    /**
     * Bound to the main looper so that worker threads can post UI updates to it. The rename,
     * dissolve, agree/refuse, quit and remove flows all use it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public ListFragmentNew() {
    }

    /**
     * The Bundle is empty, and nothing in this class reads an argument from it.
     */
    public static ListFragmentNew newInstance() {
        ListFragmentNew fragment = new ListFragmentNew();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView must run before the adapters are built, because setEmptyView and setAdapter
        // below need the RecyclerViews it looks up.
        View view = inflater.inflate(R.layout.fragment_list_new, container, false);
        initView(view);
        // The own-group and other-group lists use separate GroupAdapter instances but the same
        // click handlers, registered below.
        mAdapter = new GroupAdapter();
        mOtherAdapter = new GroupAdapter();
        mDeviceAdapter = new DeviceListAdapter(new ArrayList<>(), getActivity(), true);
        // With BaseQuickAdapter, the view_empty layout is shown inside the given RecyclerView
        // whenever the adapter has no data. An empty server result therefore still shows
        // something.
        mAdapter.setEmptyView(R.layout.view_empty, rv_list);
        mOtherAdapter.setEmptyView(R.layout.view_empty, rv_other);
        mDeviceAdapter.setEmptyView(R.layout.view_empty, rv_device);
        rv_list.setAdapter(mAdapter);
        rv_other.setAdapter(mOtherAdapter);
        rv_device.setAdapter(mDeviceAdapter);
        // This single confirm dialog is shared by both device lists. Confirming unbinds whatever
        // id was last stored in selectDeviceId, so that id must be set before show() is called.
        // Request code NET_UNBIND_DEVICE is sent to MainActivity.
        ordinaryDialog = new OrdinaryDialog(getActivity(), (dialog, confirm) -> {
            if (confirm) {
                LoadDialog.show(getActivity());
                ((MainActivity) getActivity()).request(selectDeviceId, CommConstants.NET_UNBIND_DEVICE);
            }
        });
        ordinaryDialog.setContent("是否确定解绑？");
        ordinaryDialog.setShowCancel(true);
        // Device buttons inside group rows go to onDeviceClick, and taps on the group row's own
        // children go to onItemChildClick.
        mAdapter.setOnDeviceClickListener(this);
        mOtherAdapter.setOnDeviceClickListener(this);
        mAdapter.setOnItemChildClickListener(this);
        mOtherAdapter.setOnItemChildClickListener(this);
        // Shown before the first load. Whichever of loadData, loadDataOther or the
        // loadMyDeviceGroup callbacks runs first dismisses it.
        LoadDialog.show(getActivity());
        requestList();
        // Handles the same device buttons as onDeviceClick except remove, quit and agree/refuse.
        // It redraws only the tapped row, because the click position is known here.
        mDeviceAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Items in this adapter are either GroupItem headers or Device children, because
                // notifyDataSetChangedDeviceGroup builds and expands them that way. Only Device
                // taps lead to any action.
                Object o = adapter.getItem(position);
                if (o instanceof GroupItem) {
                    GroupItem groupItem = (GroupItem) o;
                    int id = view.getId();
                } else if (o instanceof Device) {
                    Device device = (Device) o;
                    if (view.getId() == R.id.btn_position) {
                        //定位
                        MainActivity activity = (MainActivity) getActivity();
                        Intent intent = new Intent(activity, TianDiMapActivity.class);
                        // Starts as "离线" when onlineFlag is "0", and as an empty string otherwise.
                        String stateText = "0".equals(device.getOnlineFlag()) ? ("离线") : "";
                        // An inactive device overrides the offline text. For example, onlineFlag
                        // "0" with activeFlag "0" gives "未激活", onlineFlag "0" with activeFlag "1"
                        // gives "离线", and both "1" gives "".
                        stateText = "0".equals(device.getActiveFlag()) ? ("未激活") : stateText;
                        intent.putExtra("stateText", stateText);
                        intent.putExtra("type", 3);
                        intent.putExtra("title", device.getDeviceName());
                        try {
                            if (activity != null) {
                                // Reads the map type from the host's first fragment, taken as a
                                // GaoDeFragment. If that cast or the JSON conversion throws, the
                                // catch prints the trace and the map screen does not open.
                                GaoDeFragment gaoDeFragment = (GaoDeFragment) activity.getFragments().get(0);
                                intent.putExtra("dituType", gaoDeFragment.getDituType());
                            }
                            intent.putExtra("deviceDatas", JsonUtils.beanToJson(device));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (view.getId() == R.id.btn_map_route) {
                        //轨迹回放
                        Intent mapTrajectoryIntent = new Intent(getActivity(), TianDiMapActivity.class);
                        // Track playback opens the same map activity with type 1. The position
                        // branch uses type 3 and passes the whole device as JSON instead of its
                        // id.
                        mapTrajectoryIntent.putExtra("deviceId", device.getDeviceId());
                        mapTrajectoryIntent.putExtra("title", "轨迹回放");
                        mapTrajectoryIntent.putExtra("deviceType", device.getDeviceType());
                        mapTrajectoryIntent.putExtra("deviceName", device.getDeviceName());
                        mapTrajectoryIntent.putExtra("type", 1);
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null) {
                            GaoDeFragment gaoDeFragment = (GaoDeFragment) activity.getFragments().get(0);
                            mapTrajectoryIntent.putExtra("dituType", gaoDeFragment.getDituType());
                        }
                        ListFragmentNew.this.startActivity(mapTrajectoryIntent);
                    } else if (view.getId() == R.id.btn_warn) {
                        //告警列表
                        Intent warnListIntent = new Intent(ListFragmentNew.this.getActivity(), WarnNotifyActivity.class);
                        warnListIntent.putExtra("deviceId", device.getDeviceId());
                        warnListIntent.putExtra("title", "告警列表");
                        warnListIntent.putExtra("type", 1);
                        ListFragmentNew.this.startActivity(warnListIntent);
                    } else if (view.getId() == R.id.btn_details) {
                        //设备详情
                        Intent detailsIntent = new Intent(ListFragmentNew.this.getActivity(), DeviceDetailsActivity.class);
                        detailsIntent.putExtra("deviceId", device.getDeviceId());
                        detailsIntent.putExtra("title", "设备详情");
                        ListFragmentNew.this.startActivity(detailsIntent);
                    } else if (view.getId() == R.id.btn_jie_bang) {
                        //解绑
                        selectDeviceId = device.getDeviceId();
                        // selectDeviceId was set on the line above, and the shared dialog's
                        // confirm handler reads it.
                        ordinaryDialog.show();
                    } else if (view.getId() == R.id.img_type) {
                        // Toggles the row's action bar. 0 becomes 1 and any other value becomes 0,
                        // so 1 goes back to 0.
                        device.setShowOperation(device.getShowOperation() == 0 ? 1 : 0);
                        adapter.notifyItemChanged(position);
                    }else if(view.getId() == R.id.content_container){
                        // Tapping the row body has the same effect as tapping the type icon.
                        device.setShowOperation(device.getShowOperation() == 0 ? 1 : 0);
                        adapter.notifyItemChanged(position);
                    } else if (view.getId() == R.id.btn_law) {
                        // Both the organization check and the law-enforcement check must pass.
                        // Otherwise only a no-permission toast is shown.
                        if (JiMiUserManager.getInstance().isOrganizationUser() && JiMiUserManager.getInstance().isLawEnforcementUser()) {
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
        return view;
    }

    /**
     * Finds the three lists and the four toolbar images and gives each list a vertical
     * LinearLayoutManager. All four images report to this fragment's onClick.
     */
    private void initView(View view) {
        rv_device = view.findViewById(R.id.rv_device);
        rv_device.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list = view.findViewById(R.id.recycler_view);
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_other = view.findViewById(R.id.rv_other);
        rv_other.setLayoutManager(new LinearLayoutManager(getActivity()));
        imgSort = view.findViewById(R.id.img_sort);
        imgRefresh = view.findViewById(R.id.img_refresh);
        imgAddDevice = view.findViewById(R.id.img_device_add);
        imgSwitchAccount = view.findViewById(R.id.switch_account_img);
        // All four toolbar images share one listener, and onClick tells them apart by view id.
        imgRefresh.setOnClickListener(this);
        imgSort.setOnClickListener(this);
        imgSwitchAccount.setOnClickListener(this);
        imgAddDevice.setOnClickListener(this);
        //终端用户显示添加设备按钮
        if (JiMiUserManager.getInstance().isEndUser()) {
            imgAddDevice.setVisibility(View.VISIBLE);
        } else {
            imgAddDevice.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the uri to the host listener, and does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnFragmentInteractionListener throws at
        // once. Other methods also cast the host to MainActivity, so the host must be both.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops later callbacks to a host that has gone.
        mListener = null;
    }

    /**
     * 请求设备列表与其它设备
     */
    public void requestList(boolean isShow) {
        // Sends the two group requests through MainActivity and starts the device-group load on
        // its own thread. The isShow flag does not change what happens. With no activity attached,
        // nothing is requested.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.request(CommConstants.NET_GET_GROUP_FOR_MINE);
            activity.request(CommConstants.NET_GET_GROUP_FOR_OTHER);
            loadMyDeviceGroup();
        }
    }


    /**
     * 请求设备列表与其它设备
     */
    public void requestList() {
        // Callers without a flag pass true.
        requestList(true);
    }

    /**
     * 加载自己跟帮列表
     *
     * @param groupInfos
     */
    public void loadData(List<GroupInfo> groupInfos) {
        // Dismisses the loading dialog that was shown before requestList, then rebuilds the
        // own-group list from the given groups.
        LoadDialog.dismiss(getActivity());
        List<GroupInfo> groups = new ArrayList<>();
        if (groupInfos != null && groupInfos.size() > 0) {
            for (GroupInfo groupInfo : groupInfos) {
                // Keeps only groups whose state is "1". Dissolving sends state 0. For example,
                // states "1", "0", "1" give two rows, and a null or empty input gives no rows and
                // the empty view.
                if (TextUtils.equals("1", groupInfo.getGroupState())) {
                    groups.add(groupInfo);
                }
            }
        }
        // setNewData replaces the adapter's list instead of appending to it.
        mAdapter.setNewData(groups);
    }

    /**
     * 加载其它列表
     *
     * @param groupInfos
     */
    public void loadDataOther(List<GroupInfo> groupInfos) {
        // Same filter as loadData, applied to the other-groups adapter. It also dismisses the
        // loading dialog.
        LoadDialog.dismiss(getActivity());
        List<GroupInfo> groups = new ArrayList<>();
        if (groupInfos != null && groupInfos.size() > 0) {
            for (GroupInfo groupInfo : groupInfos) {
                if (TextUtils.equals("1", groupInfo.getGroupState())) {
                    groups.add(groupInfo);
                }
            }
        }
        mOtherAdapter.setNewData(groups);
    }

    @Override
    public void onClick(View v) {
        // Refresh and sort do the same thing: they rerun requestList without showing the loading
        // dialog.
        switch (v.getId()) {
            case R.id.img_refresh:
                //刷新
                requestList();
                // The success toast appears as soon as the requests are sent, not when their
                // results arrive.
                NToast.shortToast(getActivity(), "刷新成功");
                break;
            case R.id.img_sort:
                //排序
                requestList();
                // Sorting adds no ordering of its own. The lists come back in whatever order the
                // server returns.
                break;
            case R.id.img_device_add:
                //添加设备与帮
                if (popWindow == null) {
                    // The popup's item taps come back to onClose(View).
                    popWindow = new AddPopWindow(getActivity(), this);
                }
                popWindow.showAsDropDown(v);
                break;
            case R.id.switch_account_img:
                //选择账号
                Intent switchAccountIntent = new Intent(getActivity(), SwithcAccountActivity.class);
                // REQUEST_SWITCH_ACCOUNT is not handled in onActivityResult here.
                startActivityForResult(switchAccountIntent, CommConstants.REQUEST_SWITCH_ACCOUNT);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the superclass handles results. No request code launched from this fragment
        // triggers any refresh here.
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onClose(View view) {
        // Called by AddPopWindow with the tapped item. Any id other than the two add entries is
        // ignored.
        if (view.getId() == R.id.tv_add_device) {
            //添加设备
            Intent addDeviceIntent = new Intent(getActivity(), AddDeviceActivity.class);
            // REQUEST_ADD_DEVICE and REQUEST_ADD_BANG are not handled in onActivityResult here.
            startActivityForResult(addDeviceIntent, CommConstants.REQUEST_ADD_DEVICE);
        } else if (view.getId() == R.id.tv_add_bang) {
            //添加帮
            startActivityForResult(new Intent(getActivity(), AddBangActivity.class), CommConstants.REQUEST_ADD_BANG);
        }
    }

    @Override
    public void onClose(View view, GroupInfo groupInfo, int position) {
        // Called by EditBangPopWindow with the group and its adapter position that
        // onItemChildClick captured when the popup opened.
        if (view.getId() == R.id.tv_edit_name) {
            //修改名称
            mEditNameDialog = new EditNameDialog(getActivity(), this);
            // A new dialog is built for every rename. Its result comes back to onClick(Dialog,
            // GroupInfo, String, boolean) below.
            mEditNameDialog.setGroupInfo(groupInfo);
            mEditNameDialog.show();
        } else if (view.getId() == R.id.tv_delete_bang) {
            //解散帮
            deleteBang(groupInfo, position);
        }
    }

    /**
     * Asks for confirmation with a new dialog each time. On confirm, it shows the loading dialog
     * and dissolves the group on a worker thread. Success marks the group "0" and drops the row at
     * the given position from mAdapter.
     */
    private void deleteBang(GroupInfo item, int position) {
        OrdinaryDialog ordinaryDialog = new OrdinaryDialog(getContext(), (dialog, confirm) -> {
            if (confirm) {
                try {
                    LoadDialog.show(getContext());
                    // getResultSync blocks, so the request runs on its own thread and every UI
                    // change is posted back through mHandler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Sets groupState=0 on the server to dissolve the group.
                                StringBuffer url = new StringBuffer("/LocationService/api.Servlet?method=ModifyNeighbors");
                                // The group id goes in unencoded. Only the name is URL-encoded
                                // below.
                                url.append("&groupId=").append(item.getGroupId());
                                // Encoding as UTF-8 lets Chinese group names travel in the query
                                // string. If encoding throws, the catch below shows the failure
                                // toast.
                                url.append("&groupName=").append(URLEncoder.encode(item.getGroupName(), "UTF-8"));
                                url.append("&groupState=0");
                                // A code of 0 in the ResultJson means success, both here and in
                                // every other call in this class.
                                ResultJson resultJson = DataServer.getInstance(getActivity()).getResultSync(url.toString(), Object.class);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LoadDialog.dismiss(getContext());
                                            if (resultJson.getCode() == 0) {
                                                // Sets the state to match the server, so the row no
                                                // longer passes the state "1" filter in loadData.
                                                item.setGroupState("0");
                                                // Removes by the position captured when the popup
                                                // opened, not by searching for the group.
                                                mAdapter.remove(position);
                                                NToast.shortToast(getActivity(), "解散跟帮成功");
                                            } else {
                                                NToast.shortToast(getActivity(), resultJson.getMessage());
                                            }
                                        } catch (Exception ex) {
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadDialog.dismiss(getContext());
                                        NToast.shortToast(getActivity(), "解散跟帮失败！");
                                    }
                                });
                            }
                        }
                    }).start();
                } catch (Exception ex) {
                    // This outer catch handles failures in creating or starting the thread itself.
                    // It reports through the same failure toast.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            LoadDialog.dismiss(getContext());
                            NToast.shortToast(getActivity(), "解散跟帮失败！");
                        }
                    });
                }
            }
        });
        // setContent and setShowCancel return the dialog, which allows the chained show().
        ordinaryDialog.setContent("是否解散跟帮“" + item.getGroupName() + "”？").setShowCancel(true).show();
    }

    @Override
    public void onClick(Dialog dialog, GroupInfo groupInfo, String newGroupName, boolean sure) {
        // Called by EditNameDialog. A cancel does nothing, and the dialog is left to handle it.
        if (sure) {
            // An unchanged name closes the dialog with no request. For example, renaming "A" to
            // "A" just dismisses.
            if (TextUtils.equals(groupInfo.getGroupName(), newGroupName)) {
                dialog.dismiss();
                return;
            }
            LoadDialog.show(getContext());
            // The same ModifyNeighbors call as dissolving, but with the new name and state 1, so
            // the group stays active.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        StringBuffer url = new StringBuffer("/LocationService/api.Servlet?method=ModifyNeighbors");
                        url.append("&groupId=").append(groupInfo.getGroupId());
                        url.append("&groupName=").append(URLEncoder.encode(newGroupName, "UTF-8"));
                        // State 1 is the value loadData keeps, so a renamed group stays visible.
                        url.append("&groupState=1");
                        ResultJson resultJson = DataServer.getInstance(getActivity()).getResultSync(url.toString(), Object.class);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog and the loading indicator are dismissed on success,
                                // on server error, and on exception alike.
                                dialog.dismiss();
                                LoadDialog.dismiss(getContext());
                                if (resultJson.getCode() == 0) {
                                    // Updates the model in place and redraws only mAdapter.
                                    groupInfo.setGroupName(newGroupName);
                                    mAdapter.notifyDataSetChanged();
                                    NToast.shortToast(getActivity(), "修改成功！");
                                } else {
                                    NToast.shortToast(getActivity(), resultJson.getMessage());
                                }
                            }
                        });
                    } catch (Exception e) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                LoadDialog.dismiss(getContext());
                                NToast.shortToast(getActivity(), "重命名失败！");
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onDeviceClick(BaseQuickAdapter adapter, View view, Device device) {
        // Device buttons come here from inside both group lists. On top of the device actions
        // shared with the device list, it adds the member actions remove, quit and agree/refuse.
        if (view.getId() == R.id.btn_position) {
            //定位
            MainActivity activity = (MainActivity) getActivity();
            Intent intent = new Intent(activity, TianDiMapActivity.class);
            String stateText = "0".equals(device.getOnlineFlag()) ? ("离线") : "";
            stateText = "0".equals(device.getActiveFlag()) ? ("未激活") : stateText;
            intent.putExtra("stateText", stateText);
            intent.putExtra("type", 3);
            intent.putExtra("title", device.getDeviceName());
            try {
                if (activity != null) {
                    // As in the device list, the map type comes from the host's first fragment.
                    // The try covers a failed cast here, but the route branch below has no try.
                    GaoDeFragment gaoDeFragment = (GaoDeFragment) activity.getFragments().get(0);
                    intent.putExtra("dituType", gaoDeFragment.getDituType());
                }
                intent.putExtra("deviceDatas", JsonUtils.beanToJson(device));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view.getId() == R.id.btn_map_route) {
            //轨迹回放
            Intent mapTrajectoryIntent = new Intent(getActivity(), TianDiMapActivity.class);
            mapTrajectoryIntent.putExtra("deviceId", device.getDeviceId());
            mapTrajectoryIntent.putExtra("title", "轨迹回放");
            mapTrajectoryIntent.putExtra("deviceType", device.getDeviceType());
            mapTrajectoryIntent.putExtra("deviceName", device.getDeviceName());
            mapTrajectoryIntent.putExtra("type", 1);
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                GaoDeFragment gaoDeFragment = (GaoDeFragment) activity.getFragments().get(0);
                mapTrajectoryIntent.putExtra("dituType", gaoDeFragment.getDituType());
            }
            startActivity(mapTrajectoryIntent);
        } else if (view.getId() == R.id.btn_warn) {
            //告警列表
            Intent warnListIntent = new Intent(getActivity(), WarnNotifyActivity.class);
            warnListIntent.putExtra("deviceId", device.getDeviceId());
            warnListIntent.putExtra("title", "告警列表");
            warnListIntent.putExtra("type", 1);
            startActivity(warnListIntent);
        } else if (view.getId() == R.id.btn_details) {
            //设备详情
            Intent detailsIntent = new Intent(getActivity(), DeviceDetailsActivity.class);
            detailsIntent.putExtra("deviceId", device.getDeviceId());
            detailsIntent.putExtra("title", "设备详情");
            startActivity(detailsIntent);
        } else if (view.getId() == R.id.btn_jie_bang) {
            //解绑
            selectDeviceId = device.getDeviceId();
            ordinaryDialog.show();
        } else if (view.getId() == R.id.img_type) {
            // Same 0/1 toggle as in the device list. The whole adapter is redrawn because this
            // callback gets no position.
            device.setShowOperation(device.getShowOperation() == 0 ? 1 : 0);
            // notifyDataSetChanged rebinds every row, which picks up the toggled showOperation of
            // the one device.
            adapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.content_container) {
            device.setShowOperation(device.getShowOperation() == 0 ? 1 : 0);
            adapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.tv_is_remove) {
            //移除成员
            removeUsers(adapter, device);
        } else if (view.getId() == R.id.btn_quit) {
            //退出
            quitGroup(adapter, device);
        } else if (view.getId() == R.id.btn_agree || view.getId() == R.id.btn_refuse) {
            //同意或者拒绝
            boolean isAgree = view.getId() == R.id.btn_agree;
            // btn_agree gives true and btn_refuse gives false. Both go through the same
            // confirm-and-request flow.
            agreeOrRefuse(adapter, device, isAgree);
        } else if (view.getId() == R.id.btn_law) {
            // Same permission rule as in the device list: only a user who is both an organization
            // user and a law-enforcement user may open the screen.
            if (JiMiUserManager.getInstance().isOrganizationUser() && JiMiUserManager.getInstance().isLawEnforcementUser()) {
                Intent intent = new Intent(getContext(), MobileLawEnforcementActivity.class);
                intent.putExtra("shipNo",device.getShipNo());
                startActivity(intent);
            } else {
                NToast.shortToast(getContext(), "您不是执法用户，无权限操作！");
            }
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Only GroupInfo rows react here. Any other item type is ignored.
        Object o = adapter.getItem(position);
        if (o instanceof GroupInfo) {
            GroupInfo item = (GroupInfo) o;
            if (view.getId() == R.id.rl_more) {
                //编辑
                String currentUseUserId = JiMiUserManager.getInstance().getCurrentUseUserId();
                // The group counts as the user's own when the current user id equals the group's
                // creator. That flag goes to the edit popup.
                boolean isMy = TextUtils.equals(currentUseUserId, item.getCreateGroupUser());
                // The popup gets this fragment as its listener, so its choices arrive at
                // onClose(View, GroupInfo, int) with this position.
                EditBangPopWindow editBangPopWindow = new EditBangPopWindow(getActivity(), item, isMy, position, this);
                editBangPopWindow.showAsDropDown(view.findViewById(R.id.view_show_dialog));
            } else if (view.getId() == R.id.btn_invite_users) {
                //邀请成员
                Intent intent = new Intent(getActivity(), InviteMembersActivity.class);
                intent.putExtra("groupId", item.getGroupId());
                // Only the superclass handles the REQUEST_INVITE_USER result, so the group is not
                // reloaded on return.
                startActivityForResult(intent, CommConstants.REQUEST_INVITE_USER);
            } else if (view.getId() == R.id.ll_group_info) {
                // Flips the expanded flag first, so the redraw at the end of this branch shows the
                // new state at once.
                item.setExpand(!item.isExpand());
                // Members are fetched only when expanding a group that has none loaded.
                // Collapsing, or re-expanding a group that already has members, makes no request.
                if (item.isExpand() && (item.getDevices() == null || item.getDevices().size() == 0)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                StringBuffer url = new StringBuffer("/LocationService/api.Servlet?method=GetNeighbors");
                                url.append("&type=4");
                                url.append("&keyword=").append(item.getGroupId());
                                // Lists the group's members with GetNeighbors type 4, using the
                                // group id as the keyword.
                                ResultListJson<Device> resultListJson = DataServer.getInstance(getActivity()).getResultListSync(url.toString(), Device.class);
                                if (resultListJson.getCode() == 0) {
                                    // Success hands the members to the row and redraws it on the
                                    // main thread. A non-zero code or an exception leaves the
                                    // group expanded with no members, and expanding it again
                                    // retries.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            item.setDevices(resultListJson.getData());
                                            adapter.notifyItemChanged(position);
                                        }
                                    });
                                }
                            } catch (Exception e) {

                            }
                        }
                    }).start();
                }
                // This redraw runs straight away, before any fetched members arrive. Those trigger
                // a second redraw of the same position.
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * 同意或者拒绝
     */
    private void agreeOrRefuse(BaseQuickAdapter adapter, Device device, boolean isAgree) {
        // A new confirm dialog is built per tap. Confirming sends ModifyMember for the device's
        // group, user and ship number.
        OrdinaryDialog ordinaryDialog = new OrdinaryDialog(getContext(), new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    // The loading dialog is shown before the worker starts; every path dismisses it.
                    LoadDialog.show(getContext());
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StringBuffer url = new StringBuffer("/LocationService/api.Servlet?method=ModifyMember");
                                    url.append("&groupId=").append(device.getGroupId());
                                    url.append("&userId=").append(device.getUserId());
                                    url.append("&shipNo=").append(device.getShipNo());
                                    // Agree sends member state 1 and refuse sends 2, and the same
                                    // value is written back to the device on success.
                                    url.append("&groupMemberState=").append(isAgree ? "1" : "2");
                                    ResultJson resultJson = DataServer.getInstance(getActivity()).getResultSync(url.toString(), Object.class);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                LoadDialog.dismiss(getContext());
                                                if (resultJson.getCode() == 0) {
                                                    // Updates the tapped device in place and redraws the
                                                    // whole adapter, since no position is known here.
                                                    device.setGroupMemberState(isAgree ? "1" : "2");
                                                    adapter.notifyDataSetChanged();
                                                    NToast.shortToast(getActivity(), (isAgree ? "已加入跟帮" : "已拒绝跟帮邀请") + "！");
                                                } else {
                                                    NToast.shortToast(getActivity(), resultJson.getMessage());
                                                }
                                            } catch (Exception ex) {
                                                LoadDialog.dismiss(getContext());
                                                NToast.shortToast(getActivity(), (isAgree ? "同意" : "拒绝") + "加入跟帮失败！");
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadDialog.dismiss(getContext());
                                            NToast.shortToast(getActivity(), (isAgree ? "同意" : "拒绝") + "加入跟帮失败！");
                                        }
                                    });
                                }
                            }
                        }).start();
                    } catch (Exception ex) {
                        // The outer catch covers failures in creating or starting the thread, and
                        // reports through the same failure toast.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadDialog.dismiss(getContext());
                                NToast.shortToast(getActivity(), (isAgree ? "同意" : "拒绝") + "加入跟帮失败！");
                            }
                        });
                    }
                }
            }
        });
        // The question names the device's group and changes with the action.
        ordinaryDialog.setContent(isAgree ? "是否同意加入跟帮“" + device.getGroupName() + "”？" : "是否拒绝加入跟帮“" + device.getGroupName() + "”吗").setShowCancel(true).show();
    }

    /**
     * 退出跟帮
     */
    private void quitGroup(BaseQuickAdapter adapter, Device device) {
        // Leaving a group calls DeleteMember with the device's group, user and ship number.
        // Success reloads the other-groups list through the host.
        OrdinaryDialog ordinaryDialog = new OrdinaryDialog(getContext(), new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Uses the same endpoint and parameters as removeUsers. The
                                    // two differ only in how a success updates the screen.
                                    StringBuffer url = new StringBuffer("/LocationService/api.Servlet?method=DeleteMember");
                                    url.append("&groupId=").append(device.getGroupId());
                                    url.append("&userId=").append(device.getUserId());
                                    url.append("&shipNo=").append(device.getShipNo());
                                    ResultJson resultJson = DataServer.getInstance(getActivity()).getResultSync(url.toString(), Object.class);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                LoadDialog.dismiss(getContext());
                                                if (resultJson.getCode() == 0) {
                                                    MainActivity activity = (MainActivity) getActivity();
                                                    // Leaving a group refreshes the whole list through
                                                    // NET_GET_GROUP_FOR_OTHER instead of editing one row. A
                                                    // detached fragment makes activity null, and the
                                                    // catch turns that into a failure toast.
                                                    activity.request(CommConstants.NET_GET_GROUP_FOR_OTHER);
                                                    NToast.shortToast(getActivity(), "已退出跟帮！");
                                                } else {
                                                    NToast.shortToast(getActivity(), resultJson.getMessage());
                                                }
                                            } catch (Exception ex) {
                                                LoadDialog.dismiss(getContext());
                                                NToast.shortToast(getActivity(), "退出跟帮失败！");
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadDialog.dismiss(getContext());
                                            NToast.shortToast(getActivity(), "退出跟帮失败！");
                                        }
                                    });
                                }
                            }
                        }).start();
                    } catch (Exception ex) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadDialog.dismiss(getContext());
                                NToast.shortToast(getActivity(), "退出跟帮失败！");
                            }
                        });
                    }
                }
            }
        });
        ordinaryDialog.setContent("是否退出跟帮“" + device.getGroupName() + "”？").setShowCancel(true).show();
    }

    /**
     * 移除成员
     */
    private void removeUsers(BaseQuickAdapter adapter, Device device) {
        // Removing a member sends the same DeleteMember request as quitGroup. Success marks the
        // device "-1" and takes its row out of the adapter instead of reloading.
        OrdinaryDialog ordinaryDialog = new OrdinaryDialog(getContext(), new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    try {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    StringBuffer url = new StringBuffer("/LocationService/api.Servlet?method=DeleteMember");
                                    url.append("&groupId=").append(device.getGroupId());
                                    url.append("&userId=").append(device.getUserId());
                                    url.append("&shipNo=").append(device.getShipNo());
                                    ResultJson resultJson = DataServer.getInstance(getActivity()).getResultSync(url.toString(), Object.class);
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                LoadDialog.dismiss(getContext());
                                                if (resultJson.getCode() == 0) {
                                                    // Marks the local object as removed before its row
                                                    // is dropped.
                                                    device.setGroupMemberState("-1");
                                                    // Finds the row by looking the device up in the
                                                    // adapter's data, so it still works if rows have
                                                    // moved since the tap.
                                                    adapter.remove(adapter.getData().indexOf(device));
                                                    NToast.shortToast(getActivity(), "移除成功！");
                                                } else {
                                                    NToast.shortToast(getActivity(), resultJson.getMessage());
                                                }
                                            } catch (Exception ex) {
                                                LoadDialog.dismiss(getContext());
                                                NToast.shortToast(getActivity(), "移除成员失败！");
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    mHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoadDialog.dismiss(getContext());
                                            NToast.shortToast(getActivity(), "移除成员失败！");
                                        }
                                    });
                                }
                            }
                        }).start();
                    } catch (Exception ex) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                LoadDialog.dismiss(getContext());
                                NToast.shortToast(getActivity(), "移除成员失败！");
                            }
                        });
                    }
                }
            }
        });
        // The question names the ship number being removed.
        ordinaryDialog.setContent("是否移除船号“" + device.getShipNo() + "”？").setShowCancel(true).show();
    }


    /**
     * Loads the device list on its own thread. It fetches the groups with GetGroups1, then fetches
     * each group's devices one after another with getDevices. It hands the result to
     * notifyDataSetChangedDeviceGroup on the main looper.
     */
    public void loadMyDeviceGroup() {
        // Every network call here is blocking, so the whole chain runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuffer url = new StringBuffer("/LocationService/api.Servlet?method=GetGroups1");
                    // The user id and register flag come from JiMiUserManager, as they do in
                    // getDevices.
                    url.append("&userId=").append(JiMiUserManager.getInstance().getCurrentUseUserId());
                    url.append("&logUserReg=").append(JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag());
                    ResultListJson<GroupInfo> resultJson = DataServer.getInstance(getActivity()).getResultListSync(url.toString(), GroupInfo.class);
                    if (resultJson.getCode() == 0) {
                        List<GroupInfo> groupInfos = resultJson.getData();
                        if (groupInfos != null && groupInfos.size() > 0) {
                            for (GroupInfo groupInfo : groupInfos) {
                                // One request per group. An exception from any of them skips the
                                // rest and goes to the catch, which only dismisses the loading
                                // dialog.
                                List<Device> data = getDevices(groupInfo);
                                // A group whose device request fails or returns nothing is not
                                // given devices, so notifyDataSetChangedDeviceGroup leaves it out.
                                if (data != null && data.size() > 0) {
                                    groupInfo.setDevices(data);
                                }
                            }
                        }
                        // Results reach the UI one second after the fetch finishes, on the main
                        // looper, because adapters and the loading dialog must only be touched on
                        // the main thread. When the code is not 0 only the loading dialog shown
                        // by the caller is dismissed.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChangedDeviceGroup(groupInfos);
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
                } catch (Exception ex) {
                    // On any exception the list is left as it was, and only the loading dialog is
                    // dismissed, after the same one-second delay.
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
     * Returns the group's devices when the code is 0 and null for any other code. Network or parse
     * errors are thrown to the caller.
     */
    private List<Device> getDevices(GroupInfo groupInfo) throws Exception {
        //请求设备列表
        StringBuffer url = new StringBuffer("/LocationService/api.Servlet?method=GetDevices1");
        url.append("&userId=").append(JiMiUserManager.getInstance().getCurrentUseUserId());
        url.append("&logUserReg=").append(JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag());
        url.append("&groupId=").append(groupInfo.getGroupId());
        ResultListJson<Device> resultJson = DataServer.getInstance(getActivity()).getResultListSync(url.toString(), Device.class);
        // A code of 0 can still carry a null or empty list. The caller checks for both.
        if (resultJson.getCode() == 0) {
            return resultJson.getData();
        }
        // A null return makes the caller skip this group, and does not abort the load.
        return null;
    }

    /*设备列表*/
    //Adapter数据更新
    public void notifyDataSetChangedDeviceGroup(List<GroupInfo> groupInfos) {
        // The try makes any failure, such as a null group list, leave the device adapter
        // unchanged.
        try {
            List<MultiItemEntity> groups = new ArrayList<>();
            int size = groupInfos != null ? groupInfos.size() : 0;
            // Each group becomes a GroupItem header with the same id and name, carrying its
            // devices as sub-items.
            for (GroupInfo groupInfo : groupInfos) {
                GroupItem groupItem = new GroupItem();
                groupItem.setGroupId(groupInfo.getGroupId());
                groupItem.setGroupName(groupInfo.getGroupName());
                // Groups with no devices get no header. For example, group A with two devices and
                // group B with none give only header A.
                if (groupInfo.getDevices() != null && groupInfo.getDevices().size() > 0) {
                    groups.add(groupItem);
                    for (Device device : groupInfo.getDevices()) {
                        groupItem.addSubItem(device);
                    }
                }
            }
            // The adapter is null until onCreateView has run, and a result arriving before then is
            // dropped.
            if (mDeviceAdapter != null) {
                mDeviceAdapter.setNewData(groups);
                // setNewData loads only the headers, and expandAll inserts each header's devices
                // after it. The example above ends as A, device 1, device 2.
                mDeviceAdapter.expandAll();
            }
        } catch (Exception ex) {
        }
    }
}
