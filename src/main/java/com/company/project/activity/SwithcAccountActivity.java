/*
 * Lists the accounts under the current user as an expandable tree and makes the tapped row the
 * active account. Each request runs in doInBackground, and onSuccess or onFailure handles the
 * reply and chains the next one. buildByRecursive and findChildren turn the flat server list into
 * a tree. For client accounts the root is the parent account, otherwise the current user, and each
 * name is indented by its depth. Every edit of the search field and every pull-to-refresh asks for
 * the list again.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.adapter.AccountLevelAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultListJson;
import com.company.project.model.AccountLevel;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.view.NToast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SwithcAccountActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {

    private RecyclerView recyclerView;
    private AccountLevelAdapter accountLevelAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private static String TAG = SwithcAccountActivity.class.getName();
    /**
     * Last flat list from the server; while the tree is built its items are changed in place
     * (level and padded name).
     */
    private List<AccountLevel> accountLevels;
    private List<AccountLevel> accountTreeLevels;
    /**
     * Set only when request 54 succeeds with at least one user; used as the root name for client
     * accounts.
     */
    private JiMiUser parentInfo = null;

    private EditText editSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swithc_account);
        setTitle("账户切换");
        initView();
        // Starts with empty data so the empty view shows until the list arrives.
        accountLevelAdapter = new AccountLevelAdapter(new ArrayList<MultiItemEntity>());
        recyclerView.setAdapter(accountLevelAdapter);
        accountLevelAdapter.setEmptyView(R.layout.view_empty, recyclerView);

        accountLevelAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Choosing any row switches the active account and returns RESULT_SWITCH_ACCOUNT to
                // the caller.
                AccountLevel accountLevel = (AccountLevel) adapter.getData().get(position);
                // For rows below the root, the name stored here includes the indentation spaces
                // the tree builder added.
                JiMiUserManager.getInstance().setCurrentUseUserId(accountLevel.getUserId());
                JiMiUserManager.getInstance().setCurrentUseUserName(accountLevel.getUserName());
                setResult(CommConstants.RESULT_SWITCH_ACCOUNT);
                finish();
            }
        });
        // Request 54 loads the parent user first; its success handler then issues
        // NET_ACCOUNTS_LIST, so parentInfo is ready before the tree is built.
        request(54);
    }

    private void initView() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);

        editSearch = (EditText) findViewById(R.id.edit_warn_search);
        setListener(editSearch);

    }

    private void loadData(boolean showDialog) {
        // Only true issues a request; false does nothing.
        if (showDialog) {
            request(CommConstants.NET_ACCOUNTS_LIST);
        }
    }

    private void setListener(EditText edtSearchs) {

        try {
            edtSearchs.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit issues a new NET_ACCOUNTS_LIST request; the search text itself is
                    // read later, in doInBackground.
                    loadData(true);
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public AccountLevel buildByRecursive(List<AccountLevel> accountList) {

        JiMiUser currentUser = JiMiUserManager.getInstance().getCurrentUser();
        //构建顶级节点
        AccountLevel root = new AccountLevel();
        List<AccountLevel> list = new ArrayList<>();

        // ClientFlag "1" makes the parent the root: its id is parentId, and its name comes from
        // parentInfo, or from the current user's name when that is null.
        boolean isClientAccount = TextUtils.equals(currentUser.getClientFlag(), "1");
        if (isClientAccount) {
            root.setExpanded(false);
            root.setItemLevel(0);
            root.setUserId(currentUser.getParentId());
            if (parentInfo != null) {
                root.setUserName(parentInfo.getUserName());
            } else {
                root.setUserName(currentUser.getUserName());
            }
        } else {
            root.setExpanded(false);
            root.setItemLevel(0);
            root.setUserId(currentUser.getUserId());
            root.setUserName(currentUser.getUserName());
        }

        // Direct children of the root get level 1 and five spaces of indent; findChildren then
        // adds the deeper levels. Entries whose chain of parents does not reach the root are left
        // out.
        for (AccountLevel tree : accountList) {
            if (root.getUserId().equals(tree.getParentId())) {
                tree.setItemLevel(root.getItemLevel() + 1);
                tree.setUserName("     " + tree.getUserName());
                list.add(findChildren(tree, accountList));
            }
        }


        for (int i = 0; i < list.size(); i++) {
            root.addSubItem(list.get(i));
        }
        return root;
    }

    /**
     * Depth-first: each node whose parentId equals this node's id gets level parent+1 and five
     * spaces per level, for example level 2 gets ten spaces, and is added after its own subtree is
     * built. The parent links must form no cycle, or the recursion never ends.
     */
    public AccountLevel findChildren(AccountLevel tree, List<AccountLevel> accountList) {

        for (AccountLevel treeNode : accountList) {
            if (tree.getUserId().equals(treeNode.getParentId())) {
                treeNode.setItemLevel(tree.getItemLevel() + 1);
                StringBuilder stringBuilder = new StringBuilder("");
                for (int i = 0; i < treeNode.getItemLevel(); i++) {
                    stringBuilder.append("     ");
                }
                treeNode.setUserName(stringBuilder.toString() + treeNode.getUserName());
                tree.addSubItem(findChildren(treeNode, accountList));
            }
        }
        return tree;
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_ACCOUNTS_LIST) {
            swipeRefreshLayout.setRefreshing(false);
            ResultListJson resultJson = (ResultListJson) result;
            // On code 0 the adapter gets a single root entry holding the whole tree, then
            // expandAll opens every level.
            if (resultJson.getCode() == 0) {
                accountLevels = resultJson.getData();
                List<MultiItemEntity> res = new ArrayList<>();
                MultiItemEntity multiItemEntity = buildByRecursive(accountLevels);
                res.add(multiItemEntity);
                accountLevelAdapter.setNewData(res);
                accountLevelAdapter.expandAll();
            } else {
                NToast.longToast(this, resultJson.getMessage());
            }
        } else if (requestCode == 54) {
            ResultListJson resultJson = (ResultListJson) result;
            // parentInfo is kept only when the reply holds at least one user; the list is
            // requested whatever the outcome.
            if (resultJson.getCode() == 0 && resultJson.getData() != null && resultJson.getData().size() > 0) {
                parentInfo = (JiMiUser) resultJson.getData().get(0);
            }
            request(CommConstants.NET_ACCOUNTS_LIST);
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_ACCOUNTS_LIST) {
            // A null text counts as empty; the keyword is URL-encoded as UTF-8 so spaces and
            // non-ASCII text survive.
            String searchFieldName = "";
            if (editSearch.getText()==null){
                searchFieldName="";
            }else {
                searchFieldName= editSearch.getText().toString();
            }

            // Asks for children of the current user's id with the keyword and the user's register
            // flag, parsed into AccountLevel items.
            return mRequestManager.getResultListSync("/LocationService/api.Servlet?method=GetChildren" +
                    "&userId=" + JiMiUserManager.getInstance().getCurrentUser().getUserId() + "&keyword=" + URLEncoder.encode(searchFieldName, "UTF-8") + "&logUserReg=" + JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag(), AccountLevel.class);
        } else if (requestCode == 54) {
            // Fetches the user record for the current user's parent id.
            return mRequestManager.getResultListSync("/LocationService/api.Servlet?method=GetUser&userId=" + JiMiUserManager.getInstance().getCurrentUser().getParentId(), JiMiUser.class);
        }

        // Any other request code yields null.
        return null;
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        super.onFailure(requestCode, state, result);
        // Stops the spinner for any failing request. The parent info of 54 is optional, so the
        // tree is still loaded after it fails.
        swipeRefreshLayout.setRefreshing(false);
        if (requestCode == 54) {
            request(CommConstants.NET_ACCOUNTS_LIST);
        }
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads only the list, not the parent info.
        loadData(true);
    }

    @Override
    public void onClick(View v) {

    }
}
