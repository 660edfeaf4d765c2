/*
 * Binds each DateEntry to a thumbnail image and a name label in the layout the caller supplies;
 * binding errors are logged and the row is skipped.
 */
package com.company.project.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.DateEntry;
import com.company.project.utils.ImageUtil;

import java.util.List;

public class DateEntryAdapter extends BaseQuickAdapter<DateEntry, BaseViewHolder> {

    public DateEntryAdapter(int layoutResId, List<DateEntry> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final DateEntry item) {
        try {
            ImageView iv = (ImageView) helper.getView(R.id.item_slightly_thumbnail_img);
            // Image loading is handed to ImageUtil.setImageShowNoCache, with the adapter's
            // inherited context.
            ImageUtil.setImageShowNoCache(mContext, item.getAllImg(), iv);
            helper.setText(R.id.item_slightly_thumbnail_tv, item.getAllName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
