/*
 * Fills a single-name row for a mixed list, choosing the label by each item's runtime type: a ship
 * type's name, a ship's name, or toString for anything else.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.Ship;
import com.company.project.model.ShipType;

import java.util.List;

public class PopWindowShipTypeAdapter extends BaseQuickAdapter<Object, BaseViewHolder>{
    public PopWindowShipTypeAdapter(List<Object> typeList){
        super(R.layout.item_pop_window_ship_type,typeList);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        // Any exception while binding, such as a null item reaching toString, is printed, and the
        // row keeps whatever text it already had, so one bad item does not stop the rest of the
        // list.
        try {
            if (item instanceof ShipType) {
                helper.setText(R.id.item_pop_window_ship_type_name, ((ShipType)item).getName());

            } else if (item instanceof Ship) {
                helper.setText(R.id.item_pop_window_ship_type_name, ((Ship)item).getShipName());
            } else {
                helper.setText(R.id.item_pop_window_ship_type_name, item.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
