/*
 * Lists downloaded offline map cities, each with a checkbox. The selection lives in an
 * adapter-owned list so it survives view recycling, and getCheckedItems hands that same list to
 * the host to act on.
 */
package com.company.project.adapter;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 功能简述:高德地图集成
 * 功能详细描述:已下载离线地图页面适配器
 */

public class DownLoadedGaoDeAdapter extends BaseQuickAdapter<OfflineMapCity, BaseViewHolder> {

    /**
     * Membership uses contains and remove, so it relies on OfflineMapCity equality; each tap on a
     * box adds or removes its city.
     */
    private List<OfflineMapCity> checkedItems = new ArrayList<>();

    public DownLoadedGaoDeAdapter(int layoutResId, List<OfflineMapCity> data, Context context) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, final OfflineMapCity item) {
        final CheckBox checkBox = helper.getView(R.id.map_checkbox);


        // A click listener is used instead of a checked-change listener so that the setChecked
        // calls during binding below do not change the selection.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if(checkedItems.contains(item)){
                    cb.setChecked(false);
                    checkedItems.remove(item);
                } else {
                    cb.setChecked(true);
                    checkedItems.add(item);
                }
            }
        });

        // The box is restored from the list because a recycled view may still show another city's
        // state.
        if(checkedItems.contains(item)){
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        helper.setText(R.id.text_item_name, item.getCity());
        // Bytes become megabytes here too: 10485760 bytes shows as "地图约(10.0M) ".
        helper.setText(R.id.text_item_size, String.format(Locale.getDefault(),"%s(%.1fM) ", "地图约", item.getSize() / 1024f / 1024f));
    }

    public List<OfflineMapCity> getCheckedItems() {
        return checkedItems;
    }
}
