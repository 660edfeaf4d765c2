/*
 * Builds a searchable list of offline-map cities grouped by province, and lets the user start,
 * resume or pause downloads from it. getMultiItemEntities reads the province list and the
 * downloaded-city list from the OfflineMapManager, filters cities by the search text and wraps
 * them as ProvinceItem and CityItem entries for the adapter. Every text change in the search box
 * rebuilds that list. The download button on a city row acts on the manager, which reports
 * progress through onDownload; onDownload writes the state and completion into the matching city
 * and redraws the list. The manager and the search field must both exist before the list is built,
 * and the manager is destroyed with the view.
 */
package com.company.project.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.company.project.R;
import com.company.project.adapter.DownLoadCityMapAdapter;
import com.company.project.model.CityItem;
import com.company.project.model.ProvinceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 离线地图下载
 */
public class GaoDeDownLoadMapSelectFragment extends Fragment implements OfflineMapManager.OfflineMapDownloadListener, OfflineMapManager.OfflineLoadedListener {
    /**
     * Host activity, cast in onAttach and cleared in onDetach; null while the fragment is
     * detached.
     */
    private OnFragmentInteractionListener mListener;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Copied from the fragment arguments in onCreate.
     */
    private String mParam1;
    private String mParam2;
    private RecyclerView recyclerView;
    /**
     * Entries handed to the adapter, each a ProvinceItem. The click handler and onDownload index
     * into this list, and each search replaces it with a newly built one.
     */
    private List<MultiItemEntity> provinceItems;
    /**
     * Created in onCreateView with this fragment as the download listener, so onDownload receives
     * its progress.
     */
    private com.amap.api.maps.offlinemap.OfflineMapManager amapManager;
    private EditText editSearch;

    private DownLoadCityMapAdapter downLoadCityMapAdapter;

    public GaoDeDownLoadMapSelectFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment GaoDeDownLoadMapSelectFragment.
     */
    public static GaoDeDownLoadMapSelectFragment newInstance(String param1, String param2) {
        // The values go through the arguments Bundle so they are restored when the system
        // recreates the fragment.
        GaoDeDownLoadMapSelectFragment fragment = new GaoDeDownLoadMapSelectFragment();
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
        View view = inflater.inflate(R.layout.fragment_down_load_select, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        editSearch = view.findViewById(R.id.edit_search);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The manager must be created before getMultiItemEntities runs on the next line, and
        // editSearch must be found above, because that method reads both.
        amapManager = new OfflineMapManager(getActivity(), this);
        provinceItems = getMultiItemEntities();
        downLoadCityMapAdapter = new DownLoadCityMapAdapter(provinceItems);
        recyclerView.setAdapter(downLoadCityMapAdapter);
        setListener(editSearch);

        downLoadCityMapAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Index of the clicked city inside its province, taking getLevelCurrentPosition as
                // the adapter position of the province row above it. For example, a province at
                // position 3 and a tapped row at 5 give 5 - 3 - 1 = 1, the second city.
                int child = position - downLoadCityMapAdapter.getLevelCurrentPosition() - 1;
                ProvinceItem provinceItem = getClickProvinceItemData(downLoadCityMapAdapter.getLevelCurrentPosition());
                CityItem cityItem = getClickCityData(downLoadCityMapAdapter.getLevelCurrentPosition(), child);
                // Only the download button acts; LOADING pauses the manager as a whole, CHECKUPDATES
                // and PAUSE start or resume this city by code, and any other state is ignored.
                if (view.getId() == R.id.btn_download) {
                    // downloadByCityCode can throw AMapException, which is only printed, so a
                    // failed start changes nothing in the list.
                    try {
                        // 0: downloading, 6 / 3: resumable
                        if (cityItem.getOfflineMapCity().getState() == OfflineMapStatus.LOADING) {
                            amapManager.pause();
                        } else if (cityItem.getOfflineMapCity().getState() == OfflineMapStatus.CHECKUPDATES
                                || cityItem.getOfflineMapCity().getState() == OfflineMapStatus.PAUSE) {
                            amapManager.downloadByCityCode(cityItem.getOfflineMapCity().getCode());
                        }
                    } catch (AMapException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        return view;
    }

    /**
     * Wires the search box so that each finished edit rebuilds the list with the new filter; the
     * before-change and on-change hooks do nothing.
     */
    private void setListener(EditText editSearch) {
        try {
            editSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Skips the rebuild while no adapter has been built.
                    if (downLoadCityMapAdapter != null) {
                        // The rebuilt list replaces the field, not just the adapter data, so later
                        // clicks and onDownload look up cities in the filtered list. Any state
                        // onDownload set on the old entries is dropped, and the new entries are
                        // wrapped afresh from the manager's city objects.
                        provinceItems = getMultiItemEntities();
                        downLoadCityMapAdapter.setNewData(provinceItems);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the child-th city of the province stored at that index; the cast holds because this
     * list holds only ProvinceItem entries.
     */
    private CityItem getClickCityData(int levelCurrentPosition, int child) {
        return ((ProvinceItem) provinceItems.get(levelCurrentPosition)).getSubItem(child);
    }

    private ProvinceItem getClickProvinceItemData(int levelCurrentPosition) {
        return (ProvinceItem) provinceItems.get(levelCurrentPosition);
    }

    /**
     * Builds the adapter list from the manager. A non-empty search keeps only cities whose name
     * contains the text as a case-sensitive substring, while an empty search keeps every city.
     * Each kept city whose name matches an entry of the manager's downloaded list is set to
     * SUCCESS, and a province with no kept city is left out. For example, with the text "an", a
     * province whose cities are "Xian" and "Lhasa" becomes one entry holding only "Xian".
     */
    private List<MultiItemEntity> getMultiItemEntities() {
        List<com.amap.api.maps.offlinemap.OfflineMapProvince> lists = amapManager.getOfflineMapProvinceList();
        // This local list shadows the field; the caller decides whether to store it.
        List<MultiItemEntity> provinceItems = new ArrayList<>();
        String keyStr = editSearch.getText().toString();
        for (int i = 0; i < lists.size(); i++) {
            ProvinceItem provinceItem = new ProvinceItem();
            com.amap.api.maps.offlinemap.OfflineMapProvince offlineMapProvince = lists.get(i);
            for (int j = 0; j < offlineMapProvince.getCityList().size(); j++) {
                CityItem cityItem = new CityItem();
                cityItem.setOfflineMapCity(offlineMapProvince.getCityList().get(j));
                if (!TextUtils.isEmpty(keyStr)) {
                    if (cityItem.getOfflineMapCity().getCity().contains(keyStr)) {
                        // A city that already appears in the manager's downloaded list is forced
                        // to SUCCESS, matched by city name rather than by code.
                        for (int k = 0; k < amapManager.getDownloadOfflineMapCityList().size(); k++) {
                            com.amap.api.maps.offlinemap.OfflineMapCity mapCity = amapManager.getDownloadOfflineMapCityList().get(k);
                            if (mapCity.getCity().equals(cityItem.getOfflineMapCity().getCity())) {
                                cityItem.getOfflineMapCity().setState(OfflineMapStatus.SUCCESS);
                                break;
                            }
                        }
                        provinceItem.addSubItem(cityItem);
                    }
                } else {
                    // The same downloaded-name check as in the filtered branch, applied to every
                    // city.
                    for (int k = 0; k < amapManager.getDownloadOfflineMapCityList().size(); k++) {
                        com.amap.api.maps.offlinemap.OfflineMapCity mapCity = amapManager.getDownloadOfflineMapCityList().get(k);
                        if (mapCity.getCity().equals(cityItem.getOfflineMapCity().getCity())) {
                            cityItem.getOfflineMapCity().setState(OfflineMapStatus.SUCCESS);
                            break;
                        }
                    }
                    provinceItem.addSubItem(cityItem);
                }
            }
            // Only provinces with at least one kept city get a name and an entry, so a search
            // never shows an empty province header.
            if (provinceItem.getSubItems() != null && provinceItem.getSubItems().size() > 0) {
                provinceItem.setName(offlineMapProvince.getProvinceName());
                provinceItems.add(provinceItem);
            }

        }
        return provinceItems;
    }

    /**
     * Passes the uri to the host listener when one is attached, and does nothing otherwise.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to an activity that does not implement OnFragmentInteractionListener throws a
        // RuntimeException, so every host must implement it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The manager is made with each view in onCreateView, so it is released with the view.
        amapManager.destroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the activity after detach.
        mListener = null;
    }


    /**
     * Progress callback: state is the new state, completeCode the completion value, cityName the
     * city name. It stops at the first city whose name matches and refreshes the entire adapter.
     */
    @Override
    public void onDownload(int state, int completeCode, String cityName) {
        // The label lets the break leave both loops. The cast holds because getMultiItemEntities
        // adds only ProvinceItem entries. A city hidden by the current search is not in the list,
        // so its callbacks change nothing here.
        outer:
        for (MultiItemEntity multiItemEntity : provinceItems) {
            for (CityItem cityItem : ((ProvinceItem) multiItemEntity).getSubItems()) {
                if (cityName.equals(cityItem.getOfflineMapCity().getCity())) {
                    cityItem.getOfflineMapCity().setCompleteCode(completeCode);
                    cityItem.getOfflineMapCity().setState(state);
                    downLoadCityMapAdapter.notifyDataSetChanged();
                    break outer;
                }
            }
        }
    }

    /**
     * The update-check, remove and verify callbacks are empty; only onDownload changes this list.
     */
    @Override
    public void onCheckUpdate(boolean b, String s) {

    }

    @Override
    public void onRemove(boolean success, String info, String status) {

    }

    @Override
    public void onVerifyComplete() {

    }
}
