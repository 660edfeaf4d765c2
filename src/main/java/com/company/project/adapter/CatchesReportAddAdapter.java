/*
 * Binds an editable list of Catches. Each row shows a checkbox reflecting the item's check flag,
 * the type name, and a numeric weight field that is written back to the item as the user types.
 * Clicks on the check area, the checkbox and the type name go to the adapter's child-click
 * listener, and getSelects collects the checked items.
 */
package com.company.project.adapter;

import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.Catches;
import com.company.project.utils.MyValueFilter;

import java.util.ArrayList;
import java.util.List;

public class CatchesReportAddAdapter extends BaseQuickAdapter<Catches, BaseViewHolder> {
    /**
     * A single filter instance is shared by every row's weight field.
     */
    private MyValueFilter myValueFilter = new MyValueFilter();

    public CatchesReportAddAdapter() {
        super(R.layout.item_caches_report_add);
    }


    @Override
    protected void convert(BaseViewHolder helper, final Catches item) {
        try {

            final EditText edit_weight = helper.getView(R.id.edit_weight);
            helper.setVisible(R.id.ll_check, true);
            CheckBox checkBox = helper.getView(R.id.cb_check);
            checkBox.setChecked(item.isCheck());
            helper.setText(R.id.tv_type, item.getTypeName());
            helper.setGone(R.id.tv_weight, false);
            helper.setGone(R.id.edit_weight, true);
            helper.addOnClickListener(R.id.ll_check);
            helper.addOnClickListener(R.id.cb_check);
            helper.addOnClickListener(R.id.tv_type);
            // A recycled row still carries the watcher of the item it showed before; removing it
            // keeps edits from being written into that old item.
            if (edit_weight.getTag() != null && edit_weight.getTag() instanceof TextWatcher) {
                edit_weight.removeTextChangedListener((TextWatcher) edit_weight.getTag());
            }
            // The text is set after the old watcher is removed and before the new one is attached,
            // so loading the stored weight writes back into neither item.
            helper.setText(R.id.edit_weight, item.getWeight());
            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    item.setWeight(edit_weight.getText().toString());
                }
            };
            edit_weight.addTextChangedListener(textWatcher);
            // The watcher is kept in the tag so that the next bind of this view can remove it.
            edit_weight.setTag(textWatcher);

            edit_weight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            edit_weight.setFilters(new InputFilter[]{myValueFilter});
        } catch (Exception ex) {
        }
    }


    public List<Catches> getSelects() {
        // Returns the checked items in list order, or an empty list when none are checked or there
        // is no data.
        List<Catches> catches = new ArrayList<>();

        List<Catches> catchesList = getData();
        if (catchesList != null && catchesList.size() > 0) {
            for (Catches catche : catchesList) {
                if (catche.isCheck()) {
                    catches.add(catche);
                }
            }
        }

        return catches;

    }
}
