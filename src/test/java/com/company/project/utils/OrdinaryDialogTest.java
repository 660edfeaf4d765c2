/*
 * Builds OrdinaryDialog over a bare Activity, with a listener that appends each confirm flag to
 * results. shown() shows the dialog and idles the main looper so posted work has run before the
 * test reads views by their layout ids and clicks them. One dialog can be shown again after a
 * button has closed it, and the flags then pile up in click order. The variants are checked by
 * which of btn_sure, btn_cancel, ll_buttons, btn_tip_sure and ll_xieyi are visible.
 */
package com.company.project.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.company.project.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's confirm dialog: which button closes it decides the confirm flag every caller reads
 * (true = sure), and its two variants (one sure button; a success tip) show the buttons callers
 * rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdinaryDialogTest {

    private Activity activity;
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Returns the same dialog so a test can show it again after a click has dismissed it, as the
     * first test does with the cancel button.
     */
    private OrdinaryDialog shown(OrdinaryDialog dialog) {
        dialog.show();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void sureConfirmsCancelRefusesAndBothClose() {
        OrdinaryDialog dialog = shown(new OrdinaryDialog(activity, (d, confirm) -> results.add(confirm))
                .setContent("您确认删除吗?").setShowCancel(true));
        assertEquals("您确认删除吗?", ((TextView) dialog.findViewById(R.id.text_content)).getText().toString());
        dialog.findViewById(R.id.btn_sure).performClick();
        assertFalse(dialog.isShowing());

        shown(dialog).findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Sure reports true and cancel reports false, and both are logged in click order.
        assertEquals(List.of(true, false), results);
    }

    @Test
    public void namedButtonsAndAgreementLinksOfTheTermsDialog() {
        OrdinaryDialog dialog = shown(new OrdinaryDialog(activity, (d, confirm) -> results.add(confirm))
                .setContent("请您阅读隐私协议与使用协议").setShowCancel(true).setShowXieYi(true)
                .setNegativeButton("拒绝").setPositiveButton("同意"));
        TextView refuse = dialog.findViewById(R.id.btn_cancel);
        assertEquals("拒绝", refuse.getText().toString());
        assertEquals("同意", ((TextView) dialog.findViewById(R.id.btn_sure)).getText().toString());
        // setShowXieYi(true) is what makes the agreement-link row visible; the test without it
        // expects GONE.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.ll_xieyi).getVisibility());
        refuse.performClick();
        assertEquals(List.of(false), results);
    }

    @Test
    public void withoutCancelOnlySureIsOffered() {
        OrdinaryDialog dialog = shown(new OrdinaryDialog(activity, (d, confirm) -> results.add(confirm))
                .setContent("感谢您的宝贵意见我们会做的更好").setShowCancel(false));
        // With setShowCancel(false) only btn_sure is left, and the agreement row stays hidden when
        // setShowXieYi is not called.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_sure).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_xieyi).getVisibility());
    }

    @Test
    public void successTipHasOneSureButton_worksWithoutListener() {
        OrdinaryDialog withListener = shown(new OrdinaryDialog(activity, (d, confirm) -> results.add(confirm))
                .setContent("添加设备成功！").setShowCancel(true).setTipContainerSure(true));
        // setTipContainerSure(true) hides the whole two-button row even though setShowCancel(true)
        // was asked for. The lone btn_tip_sure still reports true.
        assertEquals(View.GONE, withListener.findViewById(R.id.ll_buttons).getVisibility());
        withListener.findViewById(R.id.btn_tip_sure).performClick();
        assertEquals(List.of(true), results);

        // AddBangActivity passes no listener and finishes from its dismiss listener
        boolean[] dismissed = {false};
        // With a null listener, tapping btn_tip_sure must neither throw nor keep the dialog open.
        // The dismiss listener set here is the only sign that it closed.
        OrdinaryDialog noListener = new OrdinaryDialog(activity, null).setContent("创建跟帮成功！");
        noListener.setShowCancel(false);
        noListener.setTipContainerSure(true);
        noListener.setOnDismissListener(d -> dismissed[0] = true);
        shown(noListener).findViewById(R.id.btn_tip_sure).performClick();
        // Android delivers a Dialog's dismiss callback as a posted message, so the looper is idled
        // again before dismissed[0] is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(dismissed[0]);
    }
}
