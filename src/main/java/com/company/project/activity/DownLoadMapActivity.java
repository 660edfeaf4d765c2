/*
 * Lets the user pick AMap offline city maps to download and manage the maps already downloaded,
 * using two containers that the header tabs switch between. onCreate creates an OfflineMapManager
 * with this activity as its download listener, then builds the select list, which is a flat list
 * of province rows each holding its matching city rows, and prepares the downloaded list. Download
 * progress comes back through onDownload, which updates the matching city in provinceItems and
 * redraws the list. A removal ends in onRemove, which reloads the downloaded list. The search
 * watcher rebuilds provinceItems on every edit, and the click handler and progress callback both
 * read it, so they must use whatever list is current.
 */
package com.company.project.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.amap.api.maps.offlinemap.OfflineMapProvince;
import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.company.project.R;
import com.company.project.adapter.DownLoadCityMapAdapter;
import com.company.project.adapter.DownLoadedGaoDeAdapter;
import com.company.project.base.BaseActivity;
import com.company.project.model.CityItem;
import com.company.project.model.ProvinceItem;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.util.ArrayList;
import java.util.List;

public class DownLoadMapActivity extends BaseActivity implements View.OnClickListener, OfflineMapManager.OfflineMapDownloadListener,
        OfflineMapManager.OfflineLoadedListener {
    private List<Fragment> mFragments = new ArrayList<>();
    private OfflineMapManager amapManager;
    /**
     * Items shown by the select adapter: each entry built here is a ProvinceItem whose sub-items
     * are CityItem wrappers around the manager's OfflineMapCity objects; it is replaced whenever
     * getMultiItemEntities runs.
     */
    private List<MultiItemEntity> provinceItems;
    private TextView textDownloadSelect;//选择
    private TextView textDownloadManage;//管理
    /**
     * Created lazily by loadData the first time the manage tab is opened or a removal completes;
     * null before that.
     */
    private DownLoadedGaoDeAdapter downLoadedAdapter;
    private OrdinaryDialog ordinaryDialog;
    private LinearLayout mapSelectContainer;
    private LinearLayout mapDownloadContainer;
    private ImageView imgReturn;
    private DownLoadCityMapAdapter downLoadCityMapAdapter;
    private EditText editSearch;
    private RecyclerView recyclerViewSelect;
    private RecyclerView recyclerViewDownloaded;
    private Button btnDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_load_map);
        setToolbarVisibility(View.GONE);
        imgReturn = (ImageView) findViewById(R.id.img_return);
        textDownloadSelect = (TextView) findViewById(R.id.text_download_select);
        textDownloadManage = (TextView) findViewById(R.id.text_download_manage);

        textDownloadManage.setOnClickListener(this);
        textDownloadSelect.setOnClickListener(this);
        imgReturn.setOnClickListener(this);
        // The manager must exist before initMapSelectView, because getMultiItemEntities reads the
        // province and downloaded-city lists from it.
        amapManager = new OfflineMapManager(this, this);
        // initUI finds the two containers that switchDownload and switchSelect toggle, so it must
        // run before them.
        initUI();
        initMapSelectView();
        initMapDownloadView();
        // Running both switches in this order leaves the select container visible and the download
        // container hidden, which matches the select tab initUI highlights.
        switchDownload();
        switchSelect();
    }

    private void initMapSelectView() {
        recyclerViewSelect = (RecyclerView) findViewById(R.id.recycler_view_select);
        recyclerViewSelect.setLayoutManager(new LinearLayoutManager(this));
        // editSearch must be found before getMultiItemEntities runs, because that method reads its
        // text; the text is empty at start, so every city is listed.
        editSearch = (EditText) findViewById(R.id.edit_search);
        provinceItems = getMultiItemEntities();
        downLoadCityMapAdapter = new DownLoadCityMapAdapter(provinceItems);
        recyclerViewSelect.setAdapter(downLoadCityMapAdapter);
        setListener(editSearch);
        downLoadCityMapAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Converts the adapter's flat row index into an index within the province: for
                // example, if the current province header is at row 3 and row 5 is clicked, the
                // city index is 5 - 3 - 1 = 1.
                final int cityPosition = position - downLoadCityMapAdapter.getLevelCurrentPosition() - 1;
                ProvinceItem provinceItem = getClickProvinceItemData(downLoadCityMapAdapter.getLevelCurrentPosition());
                final CityItem cityItem = getClickCityData(downLoadCityMapAdapter.getLevelCurrentPosition(), cityPosition);
                switch (view.getId()) {
                    case R.id.btn_download://下载
                        try {
                            // A city that is downloading is paused; one in CHECKUPDATES or PAUSE
                            // state starts or resumes by city code; any other state, such as
                            // SUCCESS, does nothing on click.
                            if (cityItem.getOfflineMapCity().getState() == OfflineMapStatus.LOADING) {
                                amapManager.pause();
                            } else if (cityItem.getOfflineMapCity().getState() == OfflineMapStatus.CHECKUPDATES || cityItem.getOfflineMapCity().getState() == OfflineMapStatus.PAUSE) {
                                amapManager.downloadByCityCode(cityItem.getOfflineMapCity().getCode());
                            }
                        } catch (AMapException e) {
                            e.printStackTrace();
                        }

                }
            }
        });


    }

    /**
     * Each text change rebuilds the whole list from the manager, filtered by the new text, and
     * hands it to the adapter, so previous row positions no longer apply.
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
                public void afterTextChanged(Editable editable) {
                    // The adapter is assigned before this listener is attached, so this check only
                    // guards against a text change arriving while the adapter is missing.
                    if (downLoadCityMapAdapter != null) {
                        provinceItems = getMultiItemEntities();
                        downLoadCityMapAdapter.setNewData(provinceItems);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMapDownloadView() {
        recyclerViewDownloaded = (RecyclerView) findViewById(R.id.recycler_view_downloaded);
        recyclerViewDownloaded.setLayoutManager(new LinearLayoutManager(this));
        btnDelete = (Button) findViewById(R.id.btn_delete);
        btnDelete.setOnClickListener(this);
        // Removal runs only after the user confirms in this dialog; cancelling leaves the checked
        // items as they are.
        ordinaryDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    deleteData();
                }
            }
        });
        ordinaryDialog.setContent("您确认删除吗?");
        ordinaryDialog.setShowCancel(true);
    }

    private void initUI() {
        textDownloadSelect.setBackgroundColor(getResources().getColor(R.color.white));
        textDownloadSelect.setTextColor(getResources().getColor(R.color.text_selected_color));
        mapSelectContainer = (LinearLayout) findViewById(R.id.map_select_container);
        mapDownloadContainer = (LinearLayout) findViewById(R.id.map_down_load_container);
    }


    /**
     * 根据点击位置 找到城市数据
     */
    private CityItem getClickCityData(int provincePosition, int cityPosition) {
        // Assumes the entry at provincePosition is a ProvinceItem; getSubItem then picks the city
        // by its index within that province.
        return ((ProvinceItem) provinceItems.get(provincePosition)).getSubItem(cityPosition);
    }

    /**
     * 根据点击位置 找到省数据
     */
    private ProvinceItem getClickProvinceItemData(int position) {
        return (ProvinceItem) provinceItems.get(position);
    }

    /**
     * Builds the select list from the manager's provinces. With a non-empty search key, only
     * cities whose name contains the key as a substring are kept. Every kept city whose name
     * equals a downloaded city's name is marked SUCCESS. A province with no kept cities is left
     * out, so a key that matches nothing gives an empty list.
     */
    private List<MultiItemEntity> getMultiItemEntities() {
        List<OfflineMapProvince> offlineMapProvinceList = amapManager.getOfflineMapProvinceList();
        List<MultiItemEntity> multiItemEntities = new ArrayList<>();
        String key = editSearch.getText().toString();
        for (int i = 0; i < offlineMapProvinceList.size(); i++) {
            ProvinceItem provinceItem = new ProvinceItem();
            OfflineMapProvince item = offlineMapProvinceList.get(i);
            for (int j = 0; j < item.getCityList().size(); j++) {
                CityItem cityItem = new CityItem();
                cityItem.setOfflineMapCity(item.getCityList().get(j));
                if (!TextUtils.isEmpty(key)) {
                    if (cityItem.getOfflineMapCity().getCity().contains(key)) {
                        // Marks the city downloaded by comparing names with the manager's
                        // downloaded list; the loop stops at the first match.
                        for (int m = 0; m < amapManager.getDownloadOfflineMapCityList().size(); m++) {
                            if (amapManager.getDownloadOfflineMapCityList().get(m).getCity().equals(cityItem.getOfflineMapCity().getCity())) {
                                cityItem.getOfflineMapCity().setState(OfflineMapStatus.SUCCESS);
                                break;
                            }
                        }
                        provinceItem.addSubItem(cityItem);
                    }
                } else {
                    for (int m = 0; m < amapManager.getDownloadOfflineMapCityList().size(); m++) {
                        if (amapManager.getDownloadOfflineMapCityList().get(m).getCity().equals(cityItem.getOfflineMapCity().getCity())) {
                            cityItem.getOfflineMapCity().setState(OfflineMapStatus.SUCCESS);
                            break;
                        }
                    }
                    provinceItem.addSubItem(cityItem);
                }

            }
            if (provinceItem.getSubItems() != null && provinceItem.getSubItems().size() > 0) {
                provinceItem.setName(item.getProvinceName());
                multiItemEntities.add(provinceItem);
            }
        }
        return multiItemEntities;
    }

    /**
     * 删除地图
     */
    private void deleteData() {
        // The loading dialog stays up until onRemove dismisses it.
        LoadDialog.show(this, "删除中");
        for (int i = 0; i < downLoadedAdapter.getCheckedItems().size(); i++) {
            // Each checked city is removed by name; the checked list is cleared only after every
            // removal has been requested.
            amapManager.remove(downLoadedAdapter.getCheckedItems().get(i).getCity());
        }
        downLoadedAdapter.getCheckedItems().clear();
    }

    /**
     * 初始化已下载完成列表
     */
    private void loadData() {
        //设置下载完成的列表
        if (downLoadedAdapter == null) {
            downLoadedAdapter = new DownLoadedGaoDeAdapter(R.layout.download_item_manage, new ArrayList<OfflineMapCity>(),
                    this);
            downLoadedAdapter.setEmptyView(R.layout.view_empty, recyclerViewDownloaded);
            recyclerViewDownloaded.setAdapter(downLoadedAdapter);
        }
        downLoadedAdapter.setNewData(amapManager.getDownloadOfflineMapCityList());
    }

    /**
     * 恢复文字颜色
     */
    private void recoveryColor() {
        // Resets both tabs to the unselected look; each caller then highlights the tab it opened.
        textDownloadSelect.setTextColor(getResources().getColor(R.color.white));
        textDownloadManage.setTextColor(getResources().getColor(R.color.white));
        textDownloadSelect.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        textDownloadManage.setBackgroundColor(getResources().getColor(R.color.colorAccent));
    }

    /*切换到选择列表*/
    private void switchSelect() {
        mapSelectContainer.setVisibility(View.VISIBLE);
        mapDownloadContainer.setVisibility(View.GONE);
    }

    /*切换到管理列表*/
    private void switchDownload() {
        mapSelectContainer.setVisibility(View.GONE);
        mapDownloadContainer.setVisibility(View.VISIBLE);
    }


    @Override
    public void onCheckUpdate(boolean b, String s) {

    }

    @Override
    public void onRemove(boolean success, String info, String status) {
        // The dialog is dismissed only while the activity is not finishing; the downloaded list is
        // then reloaded to drop the removed map.
        if (!isFinishing()) {
            LoadDialog.dismiss(this);
        }
        loadData();
    }

    @Override
    public void onDownload(int status, int completeCode, String cityName) {
        // Finds the first city with this name, copies in its progress and state, redraws the whole
        // list and stops. Entries that are not ProvinceItem are skipped. If the search filter has
        // hidden the city, the update is not stored in the list.
        for (MultiItemEntity provinceItem : provinceItems) {
            if (!(provinceItem instanceof ProvinceItem)) {
                continue;
            }
            for (CityItem cityItem : ((ProvinceItem) provinceItem).getSubItems()) {
                if (cityName.equals(cityItem.getOfflineMapCity().getCity())) {
                    cityItem.getOfflineMapCity().setCompleteCode(completeCode);
                    cityItem.getOfflineMapCity().setState(status);
                    downLoadCityMapAdapter.notifyDataSetChanged();
                    return;
                }
            }
        }

    }

    @Override
    public void onVerifyComplete() {
        // Closes any loading dialog still open once verification is reported complete.
        LoadDialog.dismiss(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete://删除
                // Deleting needs at least one checked item; otherwise the user gets a toast and no
                // dialog is shown.
                if (downLoadedAdapter.getCheckedItems().size() > 0) {
                    ordinaryDialog.show();
                } else {
                    NToast.shortToast(this, "请至少选中一条记录");
                }
                break;
            case R.id.img_return:
                finish();
                break;
            case R.id.text_download_manage:
                recoveryColor();
                textDownloadManage.setBackgroundColor(getResources().getColor(R.color.white));
                textDownloadManage.setTextColor(getResources().getColor(R.color.text_selected_color));
                switchDownload();
                // The downloaded list is reloaded on every visit to the manage tab, so it reflects
                // downloads finished while the select tab was open.
                loadData();
                break;
            case R.id.text_download_select:
                recoveryColor();
                textDownloadSelect.setBackgroundColor(getResources().getColor(R.color.white));
                textDownloadSelect.setTextColor(getResources().getColor(R.color.text_selected_color));
                switchSelect();
                break;
            default:
                break;
        }
    }


}
