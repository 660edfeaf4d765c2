/*
 * Binds LocalContact rows into a contact list grouped by letter, and maps an index letter back to
 * a row. convert compares each row's letter with the previous row's letter, so a group header
 * appears only where a run of equal letters starts; this assumes the data is already sorted by
 * letter. getPositionForSection scans the same data to find where a letter begins. Delete and edit
 * taps are registered as child clicks, so the owner handles them through the adapter's child-click
 * listener.
 */
package com.company.project.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.jimimodel.LocalContact;

import java.util.List;

public class ContactAdapter extends BaseQuickAdapter<LocalContact, BaseViewHolder> {

    public ContactAdapter(int layoutResId, List<LocalContact> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(final BaseViewHolder helper, final LocalContact item) {
        try {

            /**
             * 同一首字母的联系人只在第一项显示字母索引，其余显示分隔线
             */
            int thisPosition = helper.getAdapterPosition();
            // Row 0 has no predecessor, so it always starts a group. For letters A, A, B: row 0
            // shows "A", row 1 hides the index and shows the divider line, and row 2 shows "B".
            if (thisPosition != 0) {
                String oldLetter = getItem(thisPosition - 1).getLetter();
                String newLetter = item.getLetter();
                if (oldLetter.equals(newLetter)) {
                    helper.setGone(R.id.tv_index, false);
                    helper.setGone(R.id.item_line, true);
                } else {
                    helper.setGone(R.id.tv_index, true);
                    helper.setGone(R.id.item_line, false);
                    helper.setText(R.id.tv_index, newLetter);
                }
            } else {
                helper.setGone(R.id.tv_index, true);
                helper.setGone(R.id.item_line, false);
                helper.setText(R.id.tv_index, item.getLetter());
            }

            // A null or empty name puts the fallback text in the avatar badge. Any other name puts
            // its first character there, e.g. the name "Li" shows "L".
            if (item.getName() == null || "".equals(item.getName())) {
                helper.setText(R.id.text_title, "无");
            } else {
                helper.setText(R.id.text_title, item.getName().substring(0,1));
            }
            helper.setText(R.id.tv_username, item.getName());
            helper.setText(R.id.tv_mobile, "电话号：" + (item.getMobile() == null ? "" : item.getMobile()));
            helper.setText(R.id.tv_beidouhao, "北斗号：" + (item.getBeiDouHao() != null ? item.getBeiDouHao() : ""));
            helper.addOnClickListener(R.id.text_delete);
            helper.addOnClickListener(R.id.text_edit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns the first row whose letter starts with the given character code, or -1 if no row
     * matches. A null or empty letter throws inside the loop, is caught and also yields -1, which
     * ends the scan at that row.
     */
    public int getPositionForSection(int section) {
        try {
            for (int i = 0; i < getItemCount(); i++) {
                char firstChar = getData().get(i).getLetter().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
