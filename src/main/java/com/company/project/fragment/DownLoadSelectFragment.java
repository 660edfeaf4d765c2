/*
 * A fragment whose newInstance attaches an empty argument Bundle without storing url or title. Its
 * click and refresh callbacks are empty, and without an onCreateView override it shows no layout
 * of its own.
 */
package com.company.project.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

public class DownLoadSelectFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    public static DownLoadSelectFragment newInstance(String url, String title) {
        DownLoadSelectFragment fragment = new DownLoadSelectFragment();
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
