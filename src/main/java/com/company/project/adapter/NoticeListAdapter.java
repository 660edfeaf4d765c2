/*
 * Shows each notice's title, then its send time reparsed from a "yyyy-MM-dd HH:mm:ss" string into
 * a year-month-day-minute form followed by its count, and a dot that marks unread notices.
 */
package com.company.project.adapter;

import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.company.project.R;
import com.company.project.model.jimimodel.Notice;
import com.company.project.utils.DateUtils;

public class NoticeListAdapter extends BaseQuickAdapter<Notice, BaseViewHolder> {

    public NoticeListAdapter() {
        super(R.layout.item_notice);

    }

    @Override
    protected void convert(BaseViewHolder holder, Notice item) {

        holder.setText(R.id.tv_title, item.getTitle());
        holder.setText(R.id.tv_user_time, DateUtils.dateToStrLong(DateUtils.stToDate(item.getSendDate(), "yyyy-MM-dd HH:mm:ss"), "yyyy年MM月dd日 HH:mm") + "   |   " + item.getTimes() + "次");
        View view = holder.getView(R.id.view_unread);
        // Only a read flag of exactly "1" hides the dot; null or any other value keeps it visible.
        if (TextUtils.equals(item.getReadFlag(), "1")) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }
}
