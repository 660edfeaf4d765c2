/*
 * Robolectric tests of device search with keyword history, unbinding, binding by typed or scanned
 * IMEI and S/N, the details and edit screens, and a device's alarm list. Each test starts from the
 * seeded backend signed in as boat01, and some sign in again as the organisation. Screens are
 * driven by clicks and setText, asynchronous answers are waited for with await, and the backend's
 * records are then read under the state's lock to confirm the change. The scan tests feed
 * ScanCodeActivity generated code pictures through its pick and capture results and hand its
 * result back to AddDeviceActivity the way the framework would.
 */
package com.company.project.activity;

import static com.company.project.activity.DeviceFixture.D1;
import static com.company.project.activity.DeviceFixture.D2;
import static com.company.project.activity.DeviceFixture.D3;
import static com.company.project.activity.DeviceFixture.await;
import static com.company.project.activity.DeviceFixture.lastToast;
import static com.company.project.activity.DeviceFixture.laidOut;
import static com.company.project.activity.DeviceFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.company.project.BackendRule;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.model.jimimodel.Alarm;
import com.company.project.utils.FileUtils;
import com.company.project.utils.SharedPrefrenceHelper;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Jobs 10-12, 15, 16: device search with history, unbinding from the results, binding by scanned IMEI
 * and S/N; device details and their edit screen; a device's alarms (filter, select all, delete, map).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void setUp() {
        DeviceFixture.seed(backend);
        DeviceFixture.signIn("boat01", "2");
    }

    /**
     * Returns the userId a device is bound to, "" once unbound. get() throws
     * NoSuchElementException for an id the state lacks.
     */
    private String binder(String deviceId) {
        synchronized (backend.server().state()) {
            return backend.server().state().devices.stream().filter(d -> d.s("deviceId").equals(deviceId)).findFirst().get().s("userId");
        }
    }

    /** Types a keyword, lets the 1 s debounce fire and waits for the answer. */
    private static RecyclerView search(ResultSearchActivity screen, String keyword) {
        // The adapter is taken once so its data can be compared by reference after typing.
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter();
        // The wait compares references, not contents. It ends only when the screen swaps in a new
        // list object; a list refilled in place would make the wait time out.
        Object before = adapter.getData();
        ((EditText) screen.findViewById(R.id.edit_warn_search)).setText(keyword);
        // Advancing one second of looper clock fires the debounced search before polling starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await("results for " + keyword, () -> adapter.getData() != before);
        // Laid out so result rows exist as children the tests can click.
        return laidOut(screen, R.id.recycler_view);
    }

    @Test
    public void searchListsMatchesKeepsTenNewestKeywordsAndUnbindsFromARow() {
        ResultSearchActivity screen = Robolectric.buildActivity(ResultSearchActivity.class).setup().get();
        RecyclerView list = search(screen, "远洋");
        // 远洋3号 also matches, but D3 is not bound to boat01, so only D1 and D2 are listed.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("远洋1号", text(list.getChildAt(0), R.id.text_name));

        // Clicking the row reveals its buttons. That changes the row, so the list is laid out
        // again before the unbind button is found.
        list.getChildAt(0).findViewById(R.id.content_container).performClick();
        list = laidOut(screen, R.id.recycler_view);
        list.getChildAt(0).findViewById(R.id.btn_jie_bang).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("unbind", () -> lastToast() != null);
        assertEquals("解除设备绑定成功", lastToast());
        // The backend now holds an empty userId for D1.
        assertEquals("", binder(D1));

        // newest first, ten at most, a repeated keyword moves up instead of doubling
        for (int i = 1; i <= 10; i++) {
            // k1..k10 fill the history. Searching k5 again moves it to the front instead of adding
            // a copy, giving k5, k10, k9, ..., k6, k4, k3, k2, k1: still 10 entries, with k1 at
            // index 9.
            search(screen, "k" + i);
        }
        search(screen, "k5");
        // The history is kept in shared preferences under "home_search".
        List<String> history = SharedPrefrenceHelper.getListStringValue(screen, "home_search");
        assertEquals(10, history.size());
        assertEquals("k5", history.get(0));
        assertEquals("k1", history.get(9));

        // Clicking the search box shows the history list. Row 9 is the oldest entry, k1.
        screen.findViewById(R.id.edit_warn_search).performClick();
        ((RecyclerView) laidOut(screen, R.id.rv_history)).getChildAt(9).performClick();
        assertEquals("k1", ((EditText) screen.findViewById(R.id.edit_warn_search)).getText().toString());
        // Choosing an entry fills the box and hides the history panel.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_history).getVisibility());
        screen.findViewById(R.id.tv_clear_history).performClick();
        assertEquals(0, SharedPrefrenceHelper.getListStringValue(screen, "home_search").size());
    }

    /** A picture of a code, as the camera or the gallery hands it over. */
    private static Uri picture(String code, BarcodeFormat format, int w, int h) throws Exception {
        // Code modules become black pixels (0) and the background white, matching m.get(x, y).
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        BitMatrix m = new MultiFormatWriter().encode(code, format, w, h);
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
        }
        File file = File.createTempFile("code", ".png");
        // Each temporary picture is removed when the JVM exits.
        file.deleteOnExit();
        ImageIO.write(img, "png", file);
        // A file URI, as a gallery pick would hand back.
        return Uri.fromFile(file);
    }

    /** Opens the scanner as the button does and picks a picture in it. */
    private static ScanCodeActivity scan(Intent scanIntent, Uri picture) {
        // The scanner is built with the intent AddDeviceActivity started, so the extras the button
        // set reach it unchanged.
        ScanCodeActivity scanner = Robolectric.buildActivity(ScanCodeActivity.class, scanIntent).setup().get();
        scanner.findViewById(R.id.btn_select_photo).performClick();
        Intent pick = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked picture is delivered as the gallery's result, and the scanner decodes it in
        // its result handling.
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        return scanner;
    }

    private static void scanInto(AddDeviceActivity add, int button, Uri picture) {
        add.findViewById(button).performClick();
        // Gives the started intent together with its request code, which must be the scan request.
        ShadowActivity.IntentForResult started = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(CommConstants.REQUEST_SCAN_CODE, started.requestCode);
        ScanCodeActivity scanner = scan(started.intent, picture);
        // A decoded code finishes the scanner with a result.
        assertTrue(scanner.isFinishing());
        // The scanner's result code and intent go back to AddDeviceActivity under the original
        // request, as the framework would deliver them.
        shadowOf(add).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    @Test
    public void bindSpareDeviceWithScannedImeiAndSn_emptyImeiOrACodelessPictureIsRefused() throws Exception {
        // Camera permission is granted up front so the scan buttons open the scanner without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // With an empty IMEI the add is refused with a toast and no request is made.
        add.findViewById(R.id.btn_add).performClick();
        assertEquals("imei不能为空", lastToast());

        // The IMEI is a 400x120 CODE_128 barcode and the S/N a 300x300 QR code, so both a linear
        // and a 2D format are decoded.
        scanInto(add, R.id.img_imei_scan, picture(D3, BarcodeFormat.CODE_128, 400, 120));
        scanInto(add, R.id.img_sn_scan, picture("SNC033", BarcodeFormat.QR_CODE, 300, 300));
        assertEquals(D3, ((EditText) add.findViewById(R.id.edit_imei)).getText().toString());
        assertEquals("SNC033", ((EditText) add.findViewById(R.id.edit_sn)).getText().toString());

        add.findViewById(R.id.btn_add).performClick();
        // A dialog appears only after the bind request succeeds.
        await("bound", () -> ShadowDialog.getLatestDialog() != null);
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("添加设备成功！", text(done.getWindow().getDecorView(), R.id.text_content));
        // The backend now binds D3 to boat01.
        assertEquals("boat01", binder(D3));
        done.findViewById(R.id.btn_tip_sure).performClick();
        // Confirming the dialog returns RESULT_ADD_DEVICE and finishes the screen.
        assertEquals(CommConstants.RESULT_ADD_DEVICE, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());

        // a photo taken with no code in it (Robolectric can't split the manifest's two authorities itself,
        // and FileProvider's static cache would keep an earlier test's temporary folders)
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        // The provider is registered by hand with the app's authority and the file_paths XML, so
        // the camera capture has a content URI to write to.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.company.project.fileprovider";
        info.grantUriPermissions = true;
        info.metaData = new Bundle();
        info.metaData.putInt("android.support.FILE_PROVIDER_PATHS", R.xml.file_paths);
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        // The scanner is opened directly with type 2 in its intent.
        ScanCodeActivity blank = Robolectric.buildActivity(ScanCodeActivity.class, new Intent().putExtra("type", 2)).setup().get();
        blank.findViewById(R.id.btn_take_photo).performClick();
        Intent capture = shadowOf(blank).getNextStartedActivity();
        // A fresh TYPE_INT_RGB image is all black and holds no code. It is written where the
        // scanner reads its capture, the cache folder "scan_img" under "scan.jpg".
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", new File(FileUtils.getCacheDirectory(blank, "scan_img"), "scan.jpg"));
        // Result data is null; the screen reads the captured file rather than the result intent.
        shadowOf(blank).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals("未识别到条码，请对准条码重新拍摄", lastToast());
        // The scanner stays open for another try.
        assertFalse(blank.isFinishing());
    }

    @Test
    public void bindASerialWithAPlusThenFindItsNameWithAnAmpersand() {
        // d4's S/N holds '+' and its name holds '&', characters with special meaning in URL query
        // strings. The bind and the search show both survive the round trip.
        String d4 = "861000000000041";
        synchronized (backend.server().state()) {
            backend.server().state().devices.add(DeviceFixture.rec("deviceId", d4, "extraCode", "SN+D041", "deviceName", "远洋&海丰号",
                    "deviceType", "X31", "userId", "", "orgId", "", "activeFlag", "0", "onlineFlag", "0", "electricQty", 85, "expiration", "2030-01-01"));
        }
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        type(add, R.id.edit_imei, d4);
        type(add, R.id.edit_sn, "SN+D041");
        add.findViewById(R.id.btn_add).performClick();
        // The backend is polled rather than the screen, because success is judged by the stored
        // userId.
        await("bound", () -> "boat01".equals(binder(d4)));

        ResultSearchActivity screen = Robolectric.buildActivity(ResultSearchActivity.class).setup().get();
        RecyclerView list = search(screen, "远洋&海丰");
        // Only the new device's name contains "&海丰", so D1 and D2 drop out.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("远洋&海丰号", text(list.getChildAt(0), R.id.text_name));
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void detailsShowTheDeviceAndTheEditScreenSavesThem_emptyCallSignIsRefused() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailsActivity.class).putExtra("deviceId", D1).putExtra("title", "设备详情");
        DeviceDetailsActivity details = Robolectric.buildActivity(DeviceDetailsActivity.class, open).setup().get();
        // The field with id text_device_name is expected to show the type X31. Its arrival marks
        // the details as loaded.
        await("details", () -> "X31".equals(text(details, R.id.text_device_name)));
        assertEquals("行驶中", text(details, R.id.text_device_state));
        assertTrue(text(details, R.id.text_weidu).startsWith("29.9"));
        assertEquals(View.GONE, details.findViewById(R.id.shebei_bianhao_container).getVisibility());
        // the edit action is wired but never shown
        assertEquals(View.GONE, details.getHeadRightText().getVisibility());

        // performClick fires the listener even though the view is GONE, which is how the wired
        // edit action is reached.
        details.getHeadRightText().performClick();
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        // The edit screen is built from the intent the details screen started for a result.
        EditDeviceDetailsActivity edit = Robolectric.buildActivity(EditDeviceDetailsActivity.class, started.intent).setup().get();
        // The form is loaded once it shows boat01's seeded user name.
        await("form", () -> "陈船长".equals(((EditText) edit.findViewById(R.id.edit_name)).getText().toString()));
        type(edit, R.id.edit_card, "330902199001010011");
        type(edit, R.id.edit_chuanboshibie_hao, "浙普渔00017");
        edit.findViewById(R.id.btn_save).performClick();
        // An empty call sign is refused before saving.
        assertEquals("船舶呼号不能为空", lastToast());
        type(edit, R.id.edit_chuanbo_huhao, "BVX017");
        edit.findViewById(R.id.btn_save).performClick();
        // Save finishes the screen on success.
        await("saved", edit::isFinishing);
        assertEquals("保存成功", lastToast());

        // Passing the edit screen's result code back makes the details screen reload.
        shadowOf(details).receiveResult(started.intent, shadowOf(edit).getResultCode(), null);
        await("reloaded", () -> "BVX017".equals(text(details, R.id.text_chuanbo_hu_hao)));
        assertEquals("浙普渔00017", text(details, R.id.text_chuanbo_shibie_hao));
    }

    @Test
    public void anX12WithItsShipFieldsHiddenAndEmptyIsSaved() {
        // D2 is an X12; its ship fields are hidden.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditDeviceDetailsActivity.class).putExtra("deviceId", D2);
        EditDeviceDetailsActivity edit = Robolectric.buildActivity(EditDeviceDetailsActivity.class, open).setup().get();
        await("form", () -> "陈船长".equals(((EditText) edit.findViewById(R.id.edit_name)).getText().toString()));
        assertEquals(View.GONE, edit.findViewById(R.id.shibiehao_container).getVisibility());
        type(edit, R.id.edit_card, "330902199001010011");
        // This save succeeds with the call sign left empty, unlike the X31 case.
        edit.findViewById(R.id.btn_save).performClick();
        await("saved", edit::isFinishing);
        assertEquals("保存成功", lastToast());
    }

    @SuppressWarnings("unchecked")
    private static List<String> shown(WarnNotifyActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Alarm ids in the order the adapter currently holds them.
        return ((BaseQuickAdapter<Alarm, ?>) list.getAdapter()).getData().stream().map(Alarm::getAlarmId).collect(Collectors.toList());
    }

    private static boolean checked(WarnNotifyActivity screen, int row) {
        // The list is laid out again on each call so the row exists before its checkbox is read.
        return ((CheckBox) ((RecyclerView) laidOut(screen, R.id.recycler_view)).getChildAt(row).findViewById(R.id.map_checkbox)).isChecked();
    }

    @Test
    public void deviceAlarmsFilterSelectAllDeleteAndOpenOnTheMap() {
        // Signed in as the organisation (userType 1), which shows the delete button that the
        // skipper's view hides at the end.
        DeviceFixture.signIn("fleet01", "1");
        // as the device list's alarm button builds it
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WarnNotifyActivity.class)
                .putExtra("deviceId", D1).putExtra("title", "告警列表").putExtra("type", 1);
        WarnNotifyActivity screen = Robolectric.buildActivity(WarnNotifyActivity.class, open).setup().get();
        await("alarms", () -> !shown(screen).isEmpty());
        // Only D1's alarms are listed, newest first: W1 at 00:04, then W2 at 00:03.
        assertEquals(Arrays.asList("W1", "W2"), shown(screen));

        // the filter matches device name or IMEI; clearing it brings the whole list back
        type(screen, R.id.edit_warn_search, "远洋2");
        // The filter applies on each text change, with no wait. "远洋2" matches only D2's name, so
        // none of D1's alarms remain; "0017" lies within D1's IMEI.
        assertTrue(shown(screen).isEmpty());
        type(screen, R.id.edit_warn_search, "0017");
        assertEquals(2, shown(screen).size());
        type(screen, R.id.edit_warn_search, "");
        // An empty filter restores both rows.
        assertEquals(2, shown(screen).size());

        ((RecyclerView) laidOut(screen, R.id.recycler_view)).getChildAt(1).performClick();
        // Clicking an alarm row opens the map in type 4.
        Intent map = shadowOf(screen).getNextStartedActivity();
        assertEquals(4, map.getIntExtra("type", 0));
        TianDiMapActivity alarmMap = Robolectric.buildActivity(TianDiMapActivity.class, map).setup().get();
        assertEquals("告警详情", text(alarmMap, R.id.tv_title));

        screen.findViewById(R.id.btn_delete).performClick();
        // Delete with nothing selected is refused with a toast.
        assertEquals("请选中至少一条记录", lastToast());
        // The header text toggles select-all: the first click checks the rows, the second clears
        // them, the third checks them again before deleting.
        screen.getHeadRightText().performClick();
        assertTrue(checked(screen, 1));
        screen.getHeadRightText().performClick();
        assertFalse(checked(screen, 1));
        screen.getHeadRightText().performClick();
        screen.findViewById(R.id.btn_delete).performClick();
        // The confirmation dialog's button sends the delete request.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        await("deleted", () -> shown(screen).isEmpty());
        assertEquals("删除成功", lastToast());
        synchronized (backend.server().state()) {
            // Only ids starting with W are compared, so other alarms the backend may hold don't
            // affect the result; W1 and W2 are gone and W3 stays.
            assertEquals(Arrays.asList("W3"), backend.server().state().alarms.stream().map(a -> a.s("alarmId"))
                    .filter(id -> id.startsWith("W")).collect(Collectors.toList()));
        }

        // The same intent is reused for the skipper.
        DeviceFixture.signIn("boat01", "2");
        WarnNotifyActivity skipper = Robolectric.buildActivity(WarnNotifyActivity.class, open).setup().get();
        // As userType 2 the delete button is hidden.
        assertEquals(View.GONE, skipper.findViewById(R.id.btn_delete).getVisibility());
    }
}
