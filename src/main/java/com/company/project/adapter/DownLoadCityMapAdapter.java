/*
 * Shows a two-level expandable list of offline map regions. Type 0 rows are ProvinceItem headers
 * that expand or collapse their children on tap, and type 1 rows are CityItem entries showing the
 * OfflineMapCity download state, progress, name and size. A header tap stores its adapter position
 * in levelCurrentPosition, which the host reads through getLevelCurrentPosition. Download taps on
 * city rows reach the host as child clicks on btn_download.
 */
package com.company.project.adapter;

import android.util.Log;
import android.view.View;

import com.amap.api.maps.offlinemap.OfflineMapStatus;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.company.project.R;
import com.company.project.model.CityItem;
import com.company.project.model.ProvinceItem;
import com.daimajia.numberprogressbar.NumberProgressBar;

import java.util.List;
import java.util.Locale;

public class DownLoadCityMapAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {

    /**
     * Set only when a header is tapped and 0 before that; later expands or collapses do not shift
     * it.
     */
    private int levelCurrentPosition;

    public DownLoadCityMapAdapter(List<MultiItemEntity> data) {
        super(data);
        // convert casts by view type, so an item reporting type 0 must be a ProvinceItem and one
        // reporting type 1 a CityItem, or the cast throws ClassCastException.
        addItemType(0, R.layout.item_expandable_lv0);
        addItemType(1, R.layout.item_expandable_lv1);
    }


    @Override
    protected void convert(final BaseViewHolder helper, MultiItemEntity item) {
        switch (helper.getItemViewType()) {
            case 0:
                final ProvinceItem provinceItem = (ProvinceItem) item;
                helper.setText(R.id.text_item_v1, provinceItem.getName());
                helper.setImageResource(R.id.img_expland, provinceItem.isExpanded() ? R.mipmap.icon_onthepull : R.mipmap.icon_dropdown);
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is read at click time rather than at bind time because
                        // expanding or collapsing other headers moves this row.
                        int pos = helper.getAdapterPosition();
                        levelCurrentPosition=pos;
                        Log.d(TAG, "Level 0 item pos: " + pos);
                        // The arrow is swapped before collapse or expand so the tapped row shows
                        // its new state at once.
                        if (provinceItem.isExpanded()) {
                            helper.setImageResource(R.id.img_expland, R.mipmap.icon_dropdown);
                            collapse(pos);
                        } else {
                            helper.setImageResource(R.id.img_expland, R.mipmap.icon_onthepull);
                            expand(pos);
                        }

                    }
                });
                break;
            case 1:
                CityItem level1Item = (CityItem) item;
                final NumberProgressBar progressBar = helper.getView(R.id.process_number);
                int state = level1Item
                        .getOfflineMapCity().getState();
                // Each download state maps to a button label; a state not listed leaves the
                // previous label and bar visibility from a recycled view.
                if (state == OfflineMapStatus.LOADING) {
                    progressBar.setVisibility(View.VISIBLE);
                    // The completion code goes straight into the bar, so it is expected in the
                    // bar's range, 0 to 100 by default.
                    progressBar.setProgress(level1Item
                            .getOfflineMapCity().getcompleteCode());
                    helper.setText(R.id.btn_download, "下载中");
                } else if (state == OfflineMapStatus.PAUSE) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(level1Item
                            .getOfflineMapCity().getcompleteCode());
                    helper.setText(R.id.btn_download, "暂停");
                } else if (state == OfflineMapStatus.WAITING) {
                    progressBar.setVisibility(View.GONE);
                    progressBar.setProgress(level1Item
                            .getOfflineMapCity().getcompleteCode());
                    helper.setText(R.id.btn_download, "等待中");
                } else if (state == OfflineMapStatus.SUCCESS) {
                    progressBar.setVisibility(View.GONE);
                    // A finished download forces 100 rather than reading the completion code.
                    progressBar.setProgress(100);
                    helper.setText(R.id.btn_download, "已下载");
                } else if (state == OfflineMapStatus.ERROR) {
                    // Error and unzip only hide the bar and leave its last progress value in
                    // place.
                    progressBar.setVisibility(View.GONE);
                    helper.setText(R.id.btn_download, "未知的错误");
                } else if (state == OfflineMapStatus.UNZIP) {
                    progressBar.setVisibility(View.GONE);
                    helper.setText(R.id.btn_download, "解压中");
                } else if (state == OfflineMapStatus.CHECKUPDATES || state == OfflineMapStatus.STOP || state == OfflineMapStatus.NEW_VERSION) {
                    // not downloaded, stopped, or a new version to fetch
                    progressBar.setVisibility(View.GONE);
                    helper.setText(R.id.btn_download, "下载");
                }

                helper.setText(R.id.text_item_name, level1Item
                        .getOfflineMapCity().getCity());
                // Size is in bytes and shown in megabytes: 52428800 / 1024 / 1024 = 50.0, giving
                // "地图约(50.0M) ". The default locale decides the decimal separator.
                helper.setText(R.id.text_item_size, String.format(Locale.getDefault(), "%s(%.1fM) ", "地图约", level1Item
                        .getOfflineMapCity().getSize() / 1024f / 1024f));
                helper.addOnClickListener(R.id.btn_download);
            default:
                break;
        }
    }

    public int getLevelCurrentPosition() {
        return levelCurrentPosition;
    }
}
