/*
 * Drives the device list screen: a search box, refresh, sort, switch-account and add icons, and a
 * pager of four SubListFragmentNew tabs typed TYPE_ALL, TYPE_ONLINE, TYPE_OFFLINE and TYPE_CANCEL.
 * Every list request goes through the host MainActivity, and results come back through
 * loadDataNew. loadDataNew creates the tabs on its first call and afterwards updates each tab's
 * search parameter, count and title in place. Typing in the search box is debounced, so one
 * request goes out a second after the last edit. The host must be a MainActivity, because
 * requestList casts to it.
 */
package com.company.project.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.activity.AddBangActivity;
import com.company.project.activity.AddDeviceActivity;
import com.company.project.activity.MainActivity;
import com.company.project.activity.SwithcAccountActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.DeviceStatus;
import com.company.project.model.jimimodel.Device;
import com.company.project.view.AddPopWindow;
import com.company.project.view.CustomViewPager;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.company.project.view.tab.SlidingTabLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ListFragment extends Fragment implements View.OnClickListener, AddPopWindow.CloseListener {

    private EditText editSearch;
    private ImageView imgRefresh, imgSort, imgSwitchAccount, imgAddDevice;
    private CustomViewPager mViewPager;
    private ArrayList<SubListFragmentNew> mFragments;
    private SlidingTabLayout slidingTabLayout;
    private long lastInterVal = 0;
    /**
     * Created with the fragment and bound to the looper of the thread that creates it; it runs
     * delayRun for the search debounce.
     */
    private Handler handler = new Handler();

    /**
     * A single shared Runnable, so removeCallbacks in the watcher can cancel the request queued by
     * the previous edit.
     */
    private Runnable delayRun = new Runnable() {
        @Override
        public void run() {
            requestList();
        }
    };

    /**
     * Created on the first add-icon click and reused after that.
     */
    private AddPopWindow popWindow;

    /**
     * The arguments Bundle is empty; the fragment takes no parameters.
     */
    public static ListFragment newInstance() {
        ListFragment fragment = new ListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        initView(view);

        setListener(editSearch);

        // The loading dialog stays up until loadDataNew dismisses it when the first result
        // arrives.
        LoadDialog.show(getActivity());
        requestList();
        return view;
    }

    /**
     * Hides the keyboard using the window token of the given view; does nothing if the view or the
     * input service is null.
     */
    public void hideSoftInput(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 隐藏键盘
     *
     * @param context
     */
    public void hideSoftInput(Context context) {
        // Does nothing before onCreateView sets editSearch.
        if (editSearch != null)
            hideSoftInput(context, editSearch);
    }

    private void initView(View view) {
        editSearch = (EditText) view.findViewById(R.id.edit_list_search);
        imgSort = (ImageView) view.findViewById(R.id.img_sort);
        imgRefresh = view.findViewById(R.id.img_refresh);
        imgAddDevice = view.findViewById(R.id.img_device_add);
        imgSwitchAccount = view.findViewById(R.id.switch_account_img);
        slidingTabLayout = view.findViewById(R.id.stl_main);
        mViewPager = view.findViewById(R.id.viewpager);
        mViewPager.setScanScroll(false);

        imgRefresh.setOnClickListener(this);
        imgSort.setOnClickListener(this);
        imgSwitchAccount.setOnClickListener(this);
        imgAddDevice.setOnClickListener(this);
        // The add-device icon is shown only to end users and is GONE, taking no space, for
        // everyone else.
        if (JiMiUserManager.getInstance().isEndUser()) {
            imgAddDevice.setVisibility(View.VISIBLE);
        } else {
            imgAddDevice.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setListener(EditText editSearch) {
        try {
            editSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    lastInterVal = System.currentTimeMillis();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    lastInterVal = System.currentTimeMillis();
                    // debounce: request the list one second after the last edit
                    if (delayRun != null)
                        handler.removeCallbacks(delayRun);
                    // For example, three characters typed 300 ms apart queue and then cancel the
                    // first two posts, so one request goes out 1000 ms after the third character.
                    handler.postDelayed(delayRun, 1000);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadData(List<Device> devices) {

    }

    /**
     * isClear is ignored. A non-empty search box sends its text with NET_GET_DEVICE_STATUS; an
     * empty one sends NET_GET_DEVICE_STATUS alone. Nothing happens when the fragment has no host
     * activity.
     */
    public void requestList(boolean isClear) {
        // The cast fails with ClassCastException if the host is any other activity; a null host
        // skips the request.
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) {
            // editSearch must already be set by onCreateView. The text is sent as-is, with no
            // trimming, so a lone space still counts as a search.
            if (editSearch.getText() != null && !editSearch.getText().toString().equals("")) {
                mainActivity.request(editSearch.getText().toString(), CommConstants.NET_GET_DEVICE_STATUS);
            } else {
                mainActivity.request(CommConstants.NET_GET_DEVICE_STATUS);
            }
        }
    }

    /**
     * Used by the debounce, the refresh and sort icons, and onCreateView.
     */
    public void requestList() {
        requestList(true);
    }

    /**
     * Receives the status counts and search parameter for a completed request. The first call,
     * when no tabs exist, builds the four tabs in a fixed order with their initial counts; later
     * calls refresh the existing tabs in place.
     */
    public void loadDataNew(DeviceStatus deviceStatus, String parameter) {
        LoadDialog.dismiss(getActivity());
        if (mFragments != null && mFragments.size() > 0) {
            int slideCount = slidingTabLayout.getTabCount();
            int fragCount = mFragments.size();
            // Bounded by both the tab count and the fragment count, so neither list is read past
            // its end.
            for (int i = 0; i < slideCount && i < fragCount; i++) {
                SubListFragmentNew fragment = mFragments.get(i);
                fragment.setParameter(parameter);
                // The parameter and loadGroups apply to every tab in range, even one whose title
                // view is missing; the continue below skips only the count and title update.
                fragment.loadGroups();
                TextView textView = slidingTabLayout.getTitleView(i);
                if (textView == null) {
                    continue;
                }
                // Each tab takes the count that matches its type; a tab of any other type keeps
                // its previous count but still has its title reset.
                if (fragment.getType() == SubListFragmentNew.TYPE_ALL) {
                    fragment.setTotalCount(deviceStatus.getAll());
                } else if (fragment.getType() == SubListFragmentNew.TYPE_ONLINE) {
                    fragment.setTotalCount(deviceStatus.getOnLine());
                } else if (fragment.getType() == SubListFragmentNew.TYPE_OFFLINE) {
                    fragment.setTotalCount(deviceStatus.getOfflineNum());
                } else if (fragment.getType() == SubListFragmentNew.TYPE_CANCEL) {
                    fragment.setTotalCount(deviceStatus.getUnRegister());
                }
                textView.setText(fragment.getTitle());
            }

        } else {
            mFragments = new ArrayList<>();
            mFragments.add(SubListFragmentNew.newInstance(SubListFragmentNew.TYPE_ALL, "全部", deviceStatus.getAll(), parameter));
            mFragments.add(SubListFragmentNew.newInstance(SubListFragmentNew.TYPE_ONLINE, "在线", deviceStatus.getOnLine(), parameter));
            mFragments.add(SubListFragmentNew.newInstance(SubListFragmentNew.TYPE_OFFLINE, "离线", deviceStatus.getOfflineNum(), parameter));
            mFragments.add(SubListFragmentNew.newInstance(SubListFragmentNew.TYPE_CANCEL, "注销", deviceStatus.getUnRegister(), parameter));
            // getItem hands out the instances held in mFragments, and page titles come from each
            // fragment's getTitle.
            FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int position) {
                    return mFragments.get(position);
                }

                @Override
                public int getCount() {
                    return mFragments.size();
                }

                @Override
                public CharSequence getPageTitle(int position) {
                    return mFragments.get(position).getTitle();
                }
            };

            mViewPager.setAdapter(pagerAdapter);
            // With four pages, a limit of 4 keeps every page alive instead of destroying
            // off-screen ones.
            mViewPager.setOffscreenPageLimit(4);
            // Bound after the adapter is set, since the tab layout reads the page titles from it.
            slidingTabLayout.setViewPager(mViewPager);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_device_add:
                if (popWindow == null)
                    popWindow = new AddPopWindow(getActivity(), ListFragment.this);
                popWindow.showAsDropDown(v);
                break;
            case R.id.img_refresh:
                requestList();
                // The toast shows as soon as the request is sent, before any response arrives.
                NToast.shortToast(getActivity(), "刷新成功");
                break;
            case R.id.img_sort:
                // Sorting sends the same request as refresh; no sort order is passed here.
                requestList();
                break;
            case R.id.switch_account_img:
                Intent intent = new Intent(getActivity(), SwithcAccountActivity.class);
                // The request codes REQUEST_SWITCH_ACCOUNT, REQUEST_ADD_DEVICE and REQUEST_ADD_BANG are
                // not handled in this fragment.
                startActivityForResult(intent, CommConstants.REQUEST_SWITCH_ACCOUNT);
                break;
        }
    }

    /**
     * Called by AddPopWindow with the tapped view; it opens the add-device or add-bang screen by
     * id and ignores any other id.
     */
    @Override
    public void onClose(View v) {
        if (v.getId() == R.id.tv_add_device) {
            Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
            startActivityForResult(intent, CommConstants.REQUEST_ADD_DEVICE);
        } else if (v.getId() == R.id.tv_add_bang) {
            Intent intent = new Intent(getActivity(), AddBangActivity.class);
            startActivityForResult(intent, CommConstants.REQUEST_ADD_BANG);
        }
    }
}
