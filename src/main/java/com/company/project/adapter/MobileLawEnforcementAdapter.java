/*
 * Renders enforcement records, turning each record's comma-separated violation codes into readable
 * descriptions through a code-to-description map that callers supply with setMaps. While the map
 * is empty or null, the violations column stays blank.
 */
package com.company.project.adapter;

import android.text.TextUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.MobileLawEnforcement;

import java.util.HashMap;
import java.util.Map;

public class MobileLawEnforcementAdapter extends BaseQuickAdapter<MobileLawEnforcement, BaseViewHolder> {

    private Map<String, String> maps = new HashMap<>();

    public MobileLawEnforcementAdapter() {
        super(R.layout.item_mobile_law_enforcement);
    }

    @Override
    protected void convert(BaseViewHolder holder, MobileLawEnforcement item) {
        try {

            holder.setText(R.id.tv_check_time, item.getIllegallyDate());
            holder.setText(R.id.tv_check_point, item.getIllegallyPosition());
            holder.setText(R.id.tv_violations,getViolations(item.getIllegalDesc()));
            holder.setText(R.id.tv_username, item.getPunishUserId());

            // Only the exact string "1" selects the first label; null or any other flag value
            // shows the second.
            holder.setText(R.id.tv_flag, TextUtils.equals("1",item.getProcessingFlag()) ? "已处理" : "未处理");

        } catch (Exception e) {

        }
    }

    private String getViolations(String type) {

        String illegalDes = "";

        // For example, with the map {a→X, b→Y} and input "a,b", the loop yields "X;Y", because the
        // separator is added before every value except the first.
        if (!TextUtils.isEmpty(type)&&getMaps() != null &&  getMaps().size() > 0) {
            String[] descs = type.split(",");
            for (String des : descs) {
                illegalDes += TextUtils.isEmpty(illegalDes) ? "" : ";";
                illegalDes += getMaps().get(des);
            }
        }

        return illegalDes;
    }

    public Map<String, String> getMaps() {
        return maps;
    }

    public void setMaps(Map<String, String> maps) {
        this.maps = maps;
    }

}
