/*
 * Shows the offline-map cities the manager reports as downloaded, and deletes the ones checked in
 * the list after a confirmation dialog. loadData copies the manager's downloaded list into the
 * adapter on every resume and after each onRemove or onVerifyComplete callback. The delete button
 * opens the dialog only when something is checked. Confirming calls remove for each checked city,
 * and the list is then refreshed by the remove callback rather than by the delete itself.
 */
package com.company.project.fragment;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.company.project.R;
import com.company.project.adapter.DownLoadedGaoDeAdapter;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.util.ArrayList;

public class GaoDeDownloadedFragment extends Fragment implements View.OnClickListener,
        OfflineMapManager.OfflineMapDownloadListener, OfflineMapManager.OfflineLoadedListener {
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private RecyclerView recyclerView;
    private DownLoadedGaoDeAdapter downLoadedAdapter;
    private com.amap.api.maps.offlinemap.OfflineMapManager offlineMapManager;
    private Button btnDelete;
    /**
     * Built once per view; its close callback deletes only when the user confirms, and cancel does
     * nothing.
     */
    private OrdinaryDialog ordinaryDialog;

    public GaoDeDownloadedFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment GaoDeDownloadedFragment.
     */
    public static GaoDeDownloadedFragment newInstance(String param1, String param2) {
        // Stores both values in the arguments Bundle, which onCreate reads back.
        GaoDeDownloadedFragment fragment = new GaoDeDownloadedFragment();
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
        View view = inflater.inflate(R.layout.fragment_down_load_manage, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The fragment is both the download listener (onRemove) and the loaded listener
        // (onVerifyComplete).
        offlineMapManager = new OfflineMapManager(getActivity(), this);
        offlineMapManager.setOnOfflineLoadedListener(this);
        // Starts with an empty list, so the empty view shows until onResume calls loadData.
        downLoadedAdapter = new DownLoadedGaoDeAdapter(R.layout.download_item_manage, new ArrayList(), getActivity());
        downLoadedAdapter.setEmptyView(R.layout.view_empty, recyclerView);
        recyclerView.setAdapter(downLoadedAdapter);
        btnDelete = view.findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(this);
        ordinaryDialog = new OrdinaryDialog(getActivity(), new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                // confirm is false for cancel, which leaves the checked items as they are.
                if (confirm) {
                    deleteData();
                }
            }
        });
        ordinaryDialog.setContent("您确认删除吗?");
        // The dialog shows a cancel button as well as confirm.
        ordinaryDialog.setShowCancel(true);
        return view;
    }

    /**
     * Each checked city is removed by name, one remove call per entry; the list is not reloaded
     * here, and onRemove reloads it.
     */
    private void deleteData() {
        for (int i = 0; i < downLoadedAdapter.getCheckedItems().size(); i++) {
            offlineMapManager.remove(downLoadedAdapter.getCheckedItems().get(i).getCity());
        }
    }

    /**
     * Replaces the adapter data with the manager's current downloaded list; it is called from
     * onResume, onRemove and onVerifyComplete.
     */
    private void loadData() {
        downLoadedAdapter.setNewData(offlineMapManager.getDownloadOfflineMapCityList());
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up cities downloaded while another screen was in front.
        loadData();
    }

    @Override
    public void onClick(View v) {
        // Compared by id, since the delete button is the only view this fragment listens to.
        if (v.getId() == btnDelete.getId()) {
            // With nothing checked, the user gets a toast asking to select at least one record,
            // and no dialog opens.
            if (downLoadedAdapter.getCheckedItems().size() > 0) {
                ordinaryDialog.show();
            } else {
                NToast.shortToast(getActivity(), "请至少选中一条记录");
            }
        }
    }

    /**
     * This screen shows no download progress, so the download and update-check callbacks are
     * empty.
     */
    @Override
    public void onDownload(int state, int completeCode, String cityName) {

    }

    @Override
    public void onCheckUpdate(boolean b, String s) {

    }

    @Override
    public void onRemove(boolean success, String info, String status) {
        // The loading dialog is dismissed only while the activity is still alive; onRemove can
        // arrive after the user has left (the fragment is then detached).
        if (getActivity() != null && !getActivity().isFinishing()) {
            LoadDialog.dismiss(getActivity());
        }
        // The list is reloaded whatever success reports, so it shows what the manager still holds
        // after the remove.
        loadData();
    }

    @Override
    public void onVerifyComplete() {
        // Dismisses the loading dialog and reloads the list once the manager reports that
        // verification is complete.
        LoadDialog.dismiss(getActivity());
        loadData();
    }
}
