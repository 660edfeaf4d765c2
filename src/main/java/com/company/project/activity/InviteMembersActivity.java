/*
 * Shows ships found by a keyword search and lets the user invite each one into the group whose id
 * arrives in the "groupId" intent extra. On creation it requests the group's current members and
 * keeps them in devices. Each search result is then marked from that list before it reaches the
 * adapter. Tapping an item's invite button stores that item and asks for confirmation, then sends
 * an add-member request; when that request succeeds, the stored item's state becomes "0". Results
 * are marked correctly only after the member list has loaded; results that arrive earlier are all
 * marked "-1".
 */
package com.company.project.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.InviteMembersAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.ShipItem;
import com.company.project.model.jimimodel.Device;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;
import java.util.List;

public class InviteMembersActivity extends BaseActivity implements View.OnClickListener, BaseQuickAdapter.OnItemChildClickListener {
    private RecyclerView rv_list;

    private EditText edit_list_search;

    private InviteMembersAdapter mAdapter;

    /**
     * Every request on this screen is scoped to this group; it is read once in initView.
     */
    private String groupId;
    /**
     * Current group members from the NET_GET_GROUP_USERS reply. It stays null until that reply
     * succeeds, and getItemForDevices treats null as no members.
     */
    private List<Device> devices;
    /**
     * Last item whose child view was clicked. The confirm dialog and the add-member reply both
     * read it, so a later click before the reply changes which row gets updated.
     */
    private ShipItem item = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_members);
        initView();
    }

    private void initView() {
        groupId = getIntent().getStringExtra("groupId");
        if (TextUtils.isEmpty(groupId)) {//groupId为空时直接返回
            // Because it returns before the views are bound, no request is sent without a group
            // id.
            onBackPressed();
            return;
        }

        // The member list is fetched first so that, network permitting, it is ready before the
        // user runs a search.
        request(CommConstants.NET_GET_GROUP_USERS);

        edit_list_search = findViewById(R.id.edit_list_search);
        rv_list = findViewById(R.id.rv_list);
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        mAdapter = new InviteMembersAdapter();
        rv_list.setLayoutManager(new LinearLayoutManager(this));
        rv_list.setAdapter(mAdapter);
        findViewById(R.id.ll_return_left).setOnClickListener(this);
        edit_list_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        edit_list_search.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        edit_list_search.setSingleLine(true);
        edit_list_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts both the keyboard's search action and a hardware Enter key, and either
                // way consumes the event by returning true.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) v
                            .getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // A search is sent only when the input method is active and the action is the
                    // search action. A plain Enter press with another actionId only hides the
                    // keyboard.
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            request(CommConstants.NET_GET_USER_SHIPS);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        mAdapter.setOnItemChildClickListener(this);
        // Shown whenever the adapter's list is empty, including after a search that returns no
        // data.
        mAdapter.setEmptyView(R.layout.view_empty, rv_list);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_return_left) {
            onBackPressed();
        }
    }

    @Override
    public Object doInBackground(int requestType, String pars) throws Exception {
        if (requestType == CommConstants.NET_GET_USER_SHIPS) {
            // A type=1 search. The search box text is URL-encoded as UTF-8 so that spaces and
            // non-ASCII keywords survive in the query string.
            return mRequestManager.getResultListSync("LocationService/api.Servlet?" + "method=GetNeighbors&type=1" + "&keyword=" + URLEncoder.encode(edit_list_search.getText().toString(), "UTF-8"), ShipItem.class);
        } else if (requestType == CommConstants.NET_ADD_MEMBER) {
            // pars already begins with "&", as in "&userId=...&shipNo=..." built in
            // onItemChildClick, so it is appended as is.
            return mRequestManager.getResultSync("LocationService/api.Servlet?" + "method=AddMember" + "&groupId=" + groupId + pars, Object.class);
        } else if (requestType == CommConstants.NET_GET_GROUP_USERS) {
            // type=4 with the group id as the keyword returns the group's members as Device
            // records.
            return mRequestManager.getResultListSync("LocationService/api.Servlet?" + "method=GetNeighbors&type=4&keyword=" + groupId, Device.class);
        }
        return super.doInBackground(requestType, pars);
    }

    @Override
    public void onSuccess(int requestType, Object result) {
        super.onSuccess(requestType, result);
        if (requestType == CommConstants.NET_GET_USER_SHIPS) {
            ResultListJson<ShipItem> resultJson = (ResultListJson<ShipItem>) result;
            if (resultJson.getCode() == 0) {
                List<ShipItem> data = resultJson.getData();
                // Each result gets "-1" when no member matches it; otherwise it takes that
                // member's own state, so the adapter can show who is already in the group.
                if (data != null && data.size() > 0) {

                    for (ShipItem item : data) {
                        Device device = getItemForDevices(item);
                        if (device == null) {
                            item.setGroupMemberState("-1");

                        } else {
                            item.setGroupMemberState(device.getGroupMemberState());

                        }
                    }
                }
                // Called even for a null or empty list, which clears the previous results and
                // shows the empty view.
                mAdapter.setNewData(data);
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        } else if (requestType == CommConstants.NET_ADD_MEMBER) {
            ResultJson<Object> resultJson = (ResultJson<Object>) result;
            if (resultJson.getCode() == 0) {
                // item is null if no child click has happened yet; in that case only the toast is
                // shown.
                if (item != null) {
                    item.setGroupMemberState("0");
                    mAdapter.notifyDataSetChanged();
                }
                NToast.shortToast(this, "邀请成功");
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        } else if (requestType == CommConstants.NET_GET_GROUP_USERS) {
            ResultListJson<Device> resultListJson = (ResultListJson<Device>) result;
            if (resultListJson.getCode() == 0) {
                // Later searches mark their results against this list. A failed reply leaves the
                // previous value in place.
                devices = resultListJson.getData();
            } else {
                NToast.shortToast(this, resultListJson.getMessage());
            }
        }
    }

    /**
     * A linear scan that needs both user id and ship number to match, so a user with two ships
     * matches only the entry with the same ship number. Returns the first match, or null when
     * nothing matches or the member list is null or empty.
     */
    private Device getItemForDevices(ShipItem item) {
        if (devices != null && devices.size() > 0) {
            for (Device device : devices) {
                if (TextUtils.equals(device.getUserId(), item.getUserId()) && TextUtils.equals(device.getShipNo(), item.getShipNo())) {
                    return device;
                }
            }
        }
        return null;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
        // Stored on every child click, before the button id is checked.
        item = mAdapter.getItem(position);
        if (view.getId() == R.id.btn_invitation) {
            final OrdinaryDialog inviteDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
                @Override
                public void onClick(Dialog dialog, boolean confirm) {
                    if (confirm) {
                        // item is read when the user confirms, not when the dialog was built, so
                        // it reflects the latest click.
                        request("&userId=" + item.getUserId() + "&shipNo=" + item.getShipNo(), CommConstants.NET_ADD_MEMBER);
                    }
                }
            });
            inviteDialog.setContent("您确认邀请用户“" + item.getUserName() + "”、船名号“" + item.getShipNo() + "”加入跟帮吗?");
            inviteDialog.setShowCancel(true);
            inviteDialog.show();
        }
    }
}
