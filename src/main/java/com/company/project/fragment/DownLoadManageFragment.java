/*
 * A fragment whose newInstance attaches an empty argument Bundle without storing url or title. Its
 * click and refresh callbacks do nothing, and it does not override onCreateView, so it supplies no
 * layout of its own.
 */
package com.company.project.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

public class DownLoadManageFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {


    public static DownLoadManageFragment newInstance(String url, String title) {
        DownLoadManageFragment fragment = new DownLoadManageFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {

    }

}
