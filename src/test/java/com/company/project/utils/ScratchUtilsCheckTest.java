package com.company.project.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.widget.EditText;

import com.company.project.model.DateEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.*;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchUtilsCheckTest {
    @Test
    public void all() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(SharedPrefrenceHelper.getListStringValue(ctx, "k"));
        SharedPrefrenceHelper.storeListStringValue(ctx, "k", new ArrayList<String>());
        assertEquals(0, SharedPrefrenceHelper.getListStringValue(ctx, "k").size());
        SharedPrefrenceHelper.storeListStringValue(ctx, "k", Arrays.asList("a", "b"));
        assertEquals(Arrays.asList("a", "b"), SharedPrefrenceHelper.getListStringValue(ctx, "k"));

        assertNull(DateEntryUtils.readDateEntryInfo(ctx));
        DateEntry e = new DateEntry();
        e.setShipId("S1");
        assertTrue(DateEntryUtils.saveDateEntryInfo(ctx, e));
        assertEquals("S1", DateEntryUtils.readDateEntryInfo(ctx).getShipId());
        assertTrue(DateEntryUtils.saveDateEntryInfo(ctx, null));
        assertNull(DateEntryUtils.readDateEntryInfo(ctx));
        List<DateEntry> l = DateEntryUtils.readDateEntryListInfo(ctx);
        l.add(e);
        assertTrue(DateEntryUtils.saveDateEntryListInfo(ctx, l));
        assertEquals("S1", DateEntryUtils.readDateEntryListInfo(ctx).get(0).getShipId());

        EditText et = new EditText(ctx);
        et.setFilters(new android.text.InputFilter[]{new MyValueFilter()});
        et.setText("12.345");
        System.out.println("filter setText: " + et.getText());
        et.setText("");
        et.getText().append("1"); et.getText().append("2"); et.getText().append("."); et.getText().append("3"); et.getText().append("4"); et.getText().append("5"); et.getText().append(".");
        System.out.println("filter typed: " + et.getText());

        System.out.println(AppDateUtils.format(DateGetUtils.getDayBegin(), "yyyy-MM-dd HH:mm:ss.SSS E") + " / " + AppDateUtils.format(DateGetUtils.getDayEnd(), "yyyy-MM-dd HH:mm:ss.SSS E"));
        System.out.println(AppDateUtils.format(DateGetUtils.getBeginDayOfYesterday(), "yyyy-MM-dd HH:mm:ss.SSS E") + " / " + AppDateUtils.format(DateGetUtils.getEndDayOfYesterDay(), "yyyy-MM-dd HH:mm:ss.SSS E"));
        System.out.println(AppDateUtils.format(DateGetUtils.getBeginDayOfWeek(), "yyyy-MM-dd HH:mm:ss.SSS E") + " / " + AppDateUtils.format(DateGetUtils.getEndDayOfWeek(), "yyyy-MM-dd HH:mm:ss.SSS E"));
        System.out.println(AppDateUtils.format(DateGetUtils.getBeginDayOfLastWeek(), "yyyy-MM-dd HH:mm:ss.SSS E") + " / " + AppDateUtils.format(DateGetUtils.getEndDayOfLastWeek(), "yyyy-MM-dd HH:mm:ss.SSS E"));
        System.out.println(Utils.transDateShow(new Date()) + " | " + Utils.transDateShow(new Date(System.currentTimeMillis() - 86400000L)) + " | " + Utils.transDateShow(new Date(System.currentTimeMillis() - 86400000L * 400)));
        System.out.println(Md5Tool.hashKey("a/b/report.pdf") + " " + DateUtils.stToDate("bad", "yyyy-MM-dd"));
        List<DateEntry> back = JsonUtils.jsonToList(JsonUtils.beanToJson(l), DateEntry.class);
        assertEquals("S1", back.get(0).getShipId());
        System.out.println(Utils.getStatusBarHeight(ctx) + " " + Utils.isNetworkAvailable(ctx) + " sp " + DensityUtil.sp2px(ctx, 11));
        System.out.println(ByteHexStrUtils.bytesToHexString(new byte[]{0x0f, (byte) 0xA0, 1}) + " " + ByteHexStrUtils.getStringForBytes(new byte[]{'B', '7'}));
    }
}
