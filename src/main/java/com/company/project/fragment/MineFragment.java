/*
 * Builds the user's settings page: a set of tappable rows, each routed through a single onClick
 * switch to a screen or an action. The current user's name is shown when one is logged in. The
 * device installation and disassembly rows are shown only for users whose type is "0". The cache
 * row goes through a confirmation dialog before the internal cache is cleared, and the profile row
 * is started through the host MainActivity for a result. The host must implement
 * OnFragmentInteractionListener, which is checked on attach.
 */
package com.company.project.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.activity.DateEntryActivity;
import com.company.project.activity.DeviceInstallationActivity;
import com.company.project.activity.EquipmentDisassemblyActivity;
import com.company.project.activity.FeedbackActivity;
import com.company.project.activity.MainActivity;
import com.company.project.activity.NotifyActivity;
import com.company.project.activity.UseInstructionsActivity;
import com.company.project.activity.UserInfoActivity;
import com.company.project.activity.VersionActivity;
import com.company.project.activity.WebViewActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.utils.DataCleanManager;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.NToast;

/**
 * The "mine" page with the user's settings and information entries.
 * Activities that contain this fragment must implement
 * {@link OnFragmentInteractionListener}.
 */
public class MineFragment extends Fragment implements View.OnClickListener{
    /**
     * Bundle keys under which newInstance stores its two arguments and onCreate reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Host activity as a listener; null while detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Row containers found in onCreateView. Each registers this fragment as its click listener,
     * and onClick tells them apart by view id.
     */
    private LinearLayout userNameContainer;
    private LinearLayout shiyongShuoMingContainer;
    private LinearLayout feedbackContainer;
    private LinearLayout shiyongContainer;
    private LinearLayout notifyContainer;
    private LinearLayout aboutUsContainer;
    private LinearLayout aboutAppContainer;
    private LinearLayout versionAppContainer;
    private LinearLayout device_installation;
    private LinearLayout equipment_disassembly;
    private LinearLayout cacheContainer;
    private LinearLayout dateEntry;
    /**
     * Shows the current user's name. It keeps the text the layout defines when no user is logged
     * in at the time the view is created.
     */
    private TextView textUserName;

    private AlertDialog confirmDialog;
    /**
     * Confirmation dialog for clearing the cache, built in onCreateView.
     */
    private OrdinaryDialog ordinaryDialog;


    public MineFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment MineFragment.
     */
    public static MineFragment newInstance(String param1, String param2) {
        // Arguments go through a Bundle so they survive the framework recreating the fragment with
        // its empty constructor.
        MineFragment fragment = new MineFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        // Each id must exist in fragment_mine, since findViewById returns null for a missing id
        // and the setOnClickListener calls below would then throw.
        userNameContainer = (LinearLayout)view.findViewById(R.id.user_name_conainer);
        shiyongShuoMingContainer = (LinearLayout)view.findViewById(R.id.shiyong_shuoming_container);
        feedbackContainer = (LinearLayout)view.findViewById(R.id.feedback_container);
        shiyongContainer = (LinearLayout)view.findViewById(R.id.shiyong_container);
        device_installation = (LinearLayout)view.findViewById(R.id.device_installation);
        equipment_disassembly = (LinearLayout)view.findViewById(R.id.equipment_disassembly);
        aboutUsContainer = (LinearLayout)view.findViewById(R.id.about_us_container);
        aboutAppContainer = (LinearLayout)view.findViewById(R.id.about_app);
        versionAppContainer = (LinearLayout)view.findViewById(R.id.version_app);
        cacheContainer = (LinearLayout)view.findViewById(R.id.cache_container);
        notifyContainer = (LinearLayout)view.findViewById(R.id.notify_container);
        dateEntry = (LinearLayout)view.findViewById(R.id.date_entry);
        userNameContainer.setOnClickListener(this);
        aboutUsContainer.setOnClickListener(this);
        device_installation.setOnClickListener(this);
        equipment_disassembly.setOnClickListener(this);
        aboutAppContainer.setOnClickListener(this);
        versionAppContainer.setOnClickListener(this);
        textUserName = (TextView)view.findViewById(R.id.text_username);
        // The name is read from JiMiUserManager only once here; setUserName refreshes it later.
        if (JiMiUserManager.getInstance().getCurrentUser() != null) {
            textUserName.setText(JiMiUserManager.getInstance().getCurrentUser().getUserName());
        }
        cacheContainer.setOnClickListener(this);
        shiyongContainer.setOnClickListener(this);
        notifyContainer.setOnClickListener(this);
        shiyongShuoMingContainer.setOnClickListener(this);
        feedbackContainer.setOnClickListener(this);
        dateEntry.setOnClickListener(this);
        // Both the user and its type must be present, and the type must equal "0", for the two
        // device rows to be visible. Any other case, including no logged-in user, hides them.
        if(JiMiUserManager.getInstance().getCurrentUser() != null &&
                JiMiUserManager.getInstance().getCurrentUser().getUserType() != null
                && JiMiUserManager.getInstance().getCurrentUser().getUserType().equals("0")){
            device_installation.setVisibility(View.VISIBLE);
            equipment_disassembly.setVisibility(View.VISIBLE);
        } else {
            device_installation.setVisibility(View.GONE);
            equipment_disassembly.setVisibility(View.GONE);
        }
        // The date-entry row is hidden every time the view is created, whatever the user type,
        // even though a click listener is registered for it.
        dateEntry.setVisibility(View.GONE);
        ordinaryDialog = new OrdinaryDialog(getActivity(), new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if(confirm) {
                    // Only a confirmed dialog clears the cache and shows the toast; cancelling
                    // does nothing.
                    DataCleanManager.cleanInternalCache(getContext());
                    NToast.shortToast(getActivity(), "清除成功");
                }
            }
        });
        ordinaryDialog.setContent("您确认清除缓存吗?");
        ordinaryDialog.setShowCancel(true);
        return view;
    }

    /**
     * Requires that onCreateView has already run and that a user is logged in, since the name is
     * read without a null check.
     */
    public void setUserName(){
        textUserName.setText(JiMiUserManager.getInstance().getCurrentUser().getUserName());
    }

    /**
     * Forwards a URI to the host activity; does nothing while the fragment is detached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener.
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
        mListener = null;
    }

    /**
     * Only hands the result to the superclass. The profile result does not arrive here, because
     * that request is started on the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onClick(View v) {
        // Shared by the cases that build an intent before starting it. A view id with no matching
        // case leaves it null, and the click does nothing.
        Intent intent = null;
        switch (v.getId()){
            case R.id.user_name_conainer:// 个人资料
                // Casts the host to MainActivity, so this row works only when the fragment sits in
                // MainActivity; any other host throws ClassCastException here.
                MainActivity mainActivity = (MainActivity)getActivity();
                Intent userInfoIntent = new Intent(mainActivity, UserInfoActivity.class);
                // Started through the activity with REQUEST_CLOSE_MAIN, so the result goes to
                // MainActivity's onActivityResult and not to this fragment.
                mainActivity.startActivityForResult(userInfoIntent, CommConstants.REQUEST_CLOSE_MAIN);
                break;
            case R.id.feedback_container://意见反馈
                intent = new Intent(getActivity(), FeedbackActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.shiyong_container://隐私协议
                // Both web rows open WebViewActivity and differ only in the title and in the page
                // address passed under CommConstants.WEB_URL.
                intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "隐私协议");
                intent.putExtra(CommConstants.WEB_URL, "http://www.tracker.example/LocationService/sysfiles/jmpolicy.htm");
                getActivity().startActivity(intent);
                break;
            case R.id.notify_container://推送消息
                intent = new Intent(getActivity(), NotifyActivity.class);
                getActivity().startActivity(intent);
                break;
            case R.id.about_us_container://关于我们
                intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("title", "关于我们");
                intent.putExtra(CommConstants.WEB_URL, "http://www.tracker.example/LocationService/sysfiles/about.htm");
                getActivity().startActivity(intent);
                break;
            case R.id.about_app://关于APP
                // The about and version rows open the same VersionActivity and differ only in the
                // title extra.
                intent = new Intent(getActivity(), VersionActivity.class);
                intent.putExtra("title", "关于App");
                getActivity().startActivity(intent);
                break;
            case R.id.version_app://版本检查
                intent = new Intent(getActivity(), VersionActivity.class);
                intent.putExtra("title", "版本检查");
                getActivity().startActivity(intent);
                break;
            // This row is visible only for user type "0", as set in onCreateView.
            case R.id.device_installation:// 设备安装
                getActivity().startActivity(new Intent(getActivity(), DeviceInstallationActivity.class));
                break;
            case R.id.equipment_disassembly:// 设备拆卸
                getActivity().startActivity(new Intent(getActivity(), EquipmentDisassemblyActivity.class));
                break;
            case R.id.cache_container:// 清除缓存
                // Only shows the confirmation; the clearing happens in the dialog callback.
                ordinaryDialog.show();
                break;
            case R.id.shiyong_shuoming_container:// 使用说明
                getActivity().startActivity(new Intent(getActivity(), UseInstructionsActivity.class));
                break;
            // Reached only if the row is made visible, since onCreateView hides it.
            case R.id.date_entry:// 日期录入
                intent = new Intent(getActivity(), DateEntryActivity.class);
                getActivity().startActivity(intent);
                break;
        }
    }
}
