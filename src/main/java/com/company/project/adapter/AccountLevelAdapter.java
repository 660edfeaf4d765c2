/*
 * Draws top-level AccountLevel rows of item type 0 from account_item_layout, showing the user name
 * and an arrow that appears only when the item has sub-items. Taps on the switch button go to the
 * adapter's child-click listener. Tapping the row itself expands or collapses it through the base
 * adapter and swaps the arrow icon.
 */
package com.company.project.adapter;

import android.util.Log;
import android.view.View;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.company.project.R;
import com.company.project.model.AccountLevel;

import java.util.List;

public class AccountLevelAdapter extends BaseMultiItemQuickAdapter<MultiItemEntity, BaseViewHolder> {


    public AccountLevelAdapter(List<MultiItemEntity> data) {
        super(data);
        addItemType(0, R.layout.account_item_layout);
    }


    @Override
    protected void convert(final BaseViewHolder helper, final MultiItemEntity item) {
        final AccountLevel accountLevel = (AccountLevel) item;
        // Items of any other type get no binding here.
        switch (accountLevel.getItemType()) {
            case 0:
                helper.setVisible(R.id.img_expland, accountLevel.getSubItems() != null);
                helper.addOnClickListener(R.id.btn_switch);
                helper.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than bind time, because
                        // expanding or collapsing rows above this one shifts it.
                        int pos = helper.getAdapterPosition();
                        Log.d(TAG, "Level 0 item pos: " + pos);
                        if (accountLevel.isExpanded()) {
                            helper.setImageResource(R.id.img_expland, R.mipmap.icon_dropdown);
                            collapse(pos);
                        } else {
                            helper.setImageResource(R.id.img_expland, R.mipmap.icon_onthepull);
                            expand(pos);
                        }
                    }
                });
                helper.setText(R.id.text_item_name, accountLevel.getUserName());
                break;
        }

    }


}
