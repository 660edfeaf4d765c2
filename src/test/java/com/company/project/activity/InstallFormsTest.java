package com.company.project.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.DateEntry;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.utils.DateEntryUtils;
import com.company.project.utils.SharedPrefrenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.State.Rec;

/**
 * Jobs 39-41 as installer inst01: install a terminal (DeviceInstallationActivity), replace or remove
 * one (EquipmentDisassemblyActivity) and the offline data-entry form (DateEntry/DateTable), with the
 * camera, the IMEI scanner and the signature pad played as Android would hand their results back.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallFormsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private Map<String, Object> ships;

    @Before
    public void installerWithACamera() throws Exception {
        JiMiUser user = new JiMiUser();
        user.setUserId("inst01");
        user.setUserName("安装员刘工");
        user.setUserType("0");
        JiMiUserManager.getInstance().setCurrentUser(user);
        JiMiUserManager.getInstance().getCurrentUser(); // loaded, as MineFragment does before showing the rows
        System.setProperty("upload.url", backend.server().url());
        // FileProvider keeps its roots in a static cache; each test has fresh storage folders
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ShadowEnvironment.setExternalStorageState(pictures, Environment.MEDIA_MOUNTED);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    @After
    public void clearSetting() {
        System.clearProperty("upload.url");
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out; toast " + toast(), done.call());
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    private static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks a row of the list in the popup the screen last showed (ship search, ship types). */
    private static void pickInPopup(int listId, int position) throws Exception {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        layout(content);
        RecyclerView list = content.findViewById(listId);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Plays the camera: writes a JPEG of noise where the app asked, then returns OK. */
    private static void photo(ActivityController<? extends Activity> c, int slot) throws Exception {
        Activity screen = c.get();
        final android.widget.ImageView view = screen.findViewById(slot);
        final Object before = view.getDrawable();
        view.performClick();
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(camera.toString(), MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length()));
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Random random = new Random();
        for (int x = 0; x < 320; x++) for (int y = 0; y < 240; y++) img.setRGB(x, y, random.nextInt());
        ImageIO.write(img, "jpg", file);
        c.pause();
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        c.resume();
        await(() -> view.getDrawable() != before); // shown once Luban hands the file back
        Thread.sleep(1000); // the app names photos by the second
    }

    /** The IMEI scanner (ScanCodeActivity, type 1) answers 15 with the code in "value". */
    private static void scan(ActivityController<? extends Activity> c, int button, String imei) {
        Activity screen = c.get();
        screen.findViewById(button).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ScanCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1, scan.getIntExtra("type", 0));
        c.pause();
        shadowOf(screen).receiveResult(scan, 15, new Intent().putExtra("value", imei));
        c.resume();
    }

    /** Signs on DateSignatureActivity and hands its result (1124, "DateSignatureBitmap") back. */
    private static void sign(ActivityController<? extends Activity> c, int slot) {
        Activity screen = c.get();
        screen.findViewById(slot).performClick();
        Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
        DateSignatureActivity pad = Robolectric.buildActivity(DateSignatureActivity.class, open).setup().get();
        layout(pad.getWindow().getDecorView());
        View lpv = pad.findViewById(R.id.date_signature_lpv);
        lpv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        lpv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 60, 0));
        lpv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 220, 40, 0));
        pad.findViewById(R.id.text_right).performClick();
        assertEquals(1124, shadowOf(pad).getResultCode());
        c.pause();
        shadowOf(screen).receiveResult(open, 1124, shadowOf(pad).getResultIntent());
        c.resume();
    }

    private Rec ship(String shipNo) {
        for (Rec s : backend.server().state().ships) if (s.s("shipNo").equals(shipNo)) return s;
        return null;
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        host.startActivity(new Intent(host, screen));
        ActivityController<T> activity = Robolectric.buildActivity(screen, shadowOf(host).getNextStartedActivity()).setup();
        Thread.sleep(100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // DeviceInstallation reads its draft after 1 + 1 s
        return activity;
    }

    @Test
    public void installOnAFoundShipAndOnANewOneUploadsThePhotosAsImg0ToImg4() throws Exception {
        ActivityController<DeviceInstallationActivity> c = open(DeviceInstallationActivity.class);
        DeviceInstallationActivity screen = c.get();
        type(screen, R.id.device_installation_et_search, "05005");
        screen.findViewById(R.id.device_installation_iv_search_et).performClick();
        pickInPopup(R.id.recyclerView, 0);
        assertEquals("浙象渔05005", text(screen, R.id.device_installation_et_ship_id));
        assertEquals("钱船主", text(screen, R.id.device_installation_et_name));
        assertEquals("拖网渔船", text(screen, R.id.device_installation_et_ship_type));
        assertEquals("[05005]", SharedPrefrenceHelper.getListStringValue(screen, "DeviceInstallSearch").toString());

        type(screen, R.id.device_installation_et_emergency_contact, "钱妻");
        type(screen, R.id.device_installation_et_emergency_mobile, "13800000015");
        scan(c, R.id.device_installation_iv_scan, "861234050000052");
        assertEquals("861234050000052", text(screen, R.id.device_installation_et_imei_id));
        screen.findViewById(R.id.device_installation_tv_complete).performClick();
        assertEquals("请拍摄船主与设备照", toast());

        int[] slots = {R.id.device_installation_iv_install, R.id.device_installation_iv_shipowner, R.id.device_installation_iv_ship_and_shipowner};
        for (int slot : slots) {
            photo(c, slot);
        }
        sign(c, R.id.device_installation_iv_signature);
        screen.findViewById(R.id.device_installation_tv_complete).performClick();
        await(() -> ((Map<?, ?>) ship("浙象渔05005").get("appendix")).size() == 4);
        Rec found = ship("浙象渔05005");
        assertEquals("861234050000052", found.s("deviceId"));
        assertEquals("钱妻", found.s("contacts"));
        assertEquals("[IMG0_, IMG1_, IMG2_, IMG3_]", prefixes(found));

        // a second, new ship: 新增 clears the form
        screen.findViewById(R.id.device_installation_btn_add).performClick();
        assertEquals("", text(screen, R.id.device_installation_et_ship_id));
        type(screen, R.id.device_installation_et_ship_id, "浙岱渔09001");
        screen.findViewById(R.id.device_installation_et_ship_type).performClick();
        pickInPopup(R.id.pop_window_ship_type_rv, 2);
        assertEquals("刺网渔船", text(screen, R.id.device_installation_et_ship_type));
        type(screen, R.id.device_installation_et_name, "孙二");
        type(screen, R.id.device_installation_et_id_card, "11010519491231002X");
        type(screen, R.id.device_installation_et_mobile, "13800000021");
        type(screen, R.id.device_installation_et_emergency_contact, "孙妻");
        type(screen, R.id.device_installation_et_emergency_mobile, "13800000022");
        type(screen, R.id.device_installation_et_imei_id, "861234050000060");
        for (int slot : slots) {
            photo(c, slot);
        }
        sign(c, R.id.device_installation_iv_signature);
        layout(screen.getWindow().getDecorView()); // the form is saved as a picture
        screen.findViewById(R.id.device_installation_tv_complete).performClick();
        await(() -> ship("浙岱渔09001") != null && ((Map<?, ?>) ship("浙岱渔09001").get("appendix")).size() == 5);
        assertEquals("[IMG0_, IMG1_, IMG2_, IMG3_, IMG4_]", prefixes(ship("浙岱渔09001")));
        assertEquals("1003", ship("浙岱渔09001").s("typeId"));
        List<DateEntry> saved = DateEntryUtils.readDateEntryListInfo(screen);
        assertEquals("浙岱渔09001", saved.get(saved.size() - 1).getShipId());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.get(saved.size() - 1).getAllImg()));
    }

    @Test
    public void theFormChecksIdAndPhoneNumbersAndAsksOwnerFieldsByShipType() throws Exception {
        DeviceInstallationActivity screen = open(DeviceInstallationActivity.class).get();
        type(screen, R.id.device_installation_et_imei_id, "861234050000078");
        type(screen, R.id.device_installation_et_ship_id, "浙岱渔09003");
        View complete = screen.findViewById(R.id.device_installation_tv_complete);
        complete.performClick();
        assertEquals("请选择船舶类型", toast());
        screen.findViewById(R.id.device_installation_et_ship_type).performClick();
        pickInPopup(R.id.pop_window_ship_type_rv, 0); // 1001 拖网渔船: owner and contacts required
        complete.performClick();
        assertEquals("请输入船主姓名", toast());
        type(screen, R.id.device_installation_et_name, "周三");
        type(screen, R.id.device_installation_et_id_card, "110105194912310020"); // wrong check character
        type(screen, R.id.device_installation_et_mobile, "1380000003");
        type(screen, R.id.device_installation_et_emergency_contact, "周妻");
        type(screen, R.id.device_installation_et_emergency_mobile, "23800000033");
        complete.performClick();
        assertEquals("身份证号格式不正确，请重新输入", toast());
        type(screen, R.id.device_installation_et_id_card, "11010519491231002x");
        complete.performClick();
        assertEquals("联系电话格式不正确，请重新输入", toast());
        type(screen, R.id.device_installation_et_mobile, "13800000033");
        complete.performClick();
        assertEquals("紧急联系电话格式不正确，请重新输入", toast());

        // 1002 围网渔船 needs no owner fields, only well-formed ones and the photos
        screen.findViewById(R.id.device_installation_et_ship_type).performClick();
        pickInPopup(R.id.pop_window_ship_type_rv, 1);
        type(screen, R.id.device_installation_et_name, "");
        type(screen, R.id.device_installation_et_emergency_mobile, "");
        complete.performClick();
        assertEquals("请拍摄船主与设备照", toast());
    }

    @Test
    public void replacingATerminalNeedsASitePhotoAndRemovingOneLeavesTheShipWithout() throws Exception {
        ActivityController<EquipmentDisassemblyActivity> c = open(EquipmentDisassemblyActivity.class);
        EquipmentDisassemblyActivity screen = c.get();
        type(screen, R.id.equipment_disassembly_et_search, "03002");
        screen.findViewById(R.id.equipment_disassembly_iv_search).performClick();
        pickInPopup(R.id.pop_window_ship_type_rv, 0);
        assertEquals("浙岱渔03002", text(screen, R.id.equipment_disassembly_tv_name));
        assertEquals("861234050000029", text(screen, R.id.equipment_disassembly_tv_last));
        scan(c, R.id.equipment_disassembly_iv_scan, "861234050000078");
        screen.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        assertEquals("拆换时需要拍照拆换现场", toast());
        photo(c, R.id.equipment_disassembly_iv_photo);
        screen.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        await(screen::isFinishing);
        assertEquals("拆换设备成功", toast());
        assertEquals("861234050000078", ship("浙岱渔03002").s("deviceId"));

        EquipmentDisassemblyActivity remove = open(EquipmentDisassemblyActivity.class).get();
        type(remove, R.id.equipment_disassembly_et_search, "03003");
        remove.findViewById(R.id.equipment_disassembly_iv_search).performClick();
        pickInPopup(R.id.pop_window_ship_type_rv, 0);
        remove.findViewById(R.id.equipment_disassembly_rb_delete).performClick();
        assertFalse(remove.findViewById(R.id.equipment_disassembly_et_new).isEnabled());
        remove.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        await(remove::isFinishing);
        assertEquals("", ship("浙岱渔03003").s("deviceId"));
        for (Rec d : backend.server().state().devices) {
            if (d.s("deviceId").matches("861234050000029|861234050000037")) assertEquals("1", d.s("DismantleFlag"));
        }
    }

    @Test
    public void dataEntryFormAddsTheShipAndListsItsPicture() throws Exception {
        ActivityController<DateEntryActivity> entries = open(DateEntryActivity.class);
        RecyclerView list = entries.get().findViewById(R.id.date_entry_rv);
        assertEquals(0, list.getAdapter().getItemCount());
        entries.get().findViewById(R.id.date_entry_add).performClick();
        ActivityController<DateTableActivity> c = Robolectric.buildActivity(DateTableActivity.class,
                shadowOf(entries.get()).getNextStartedActivity()).setup();
        DateTableActivity form = c.get();
        form.findViewById(R.id.text_right).performClick();
        assertEquals("请输入表头", toast());

        type(form, R.id.date_table_et_head, "岱山县渔船北斗终端登记");
        type(form, R.id.date_table_et_ship_id, "浙岱渔09002");
        form.findViewById(R.id.date_table_et_ship_type).performClick();
        pickInPopup(R.id.pop_window_ship_type_rv, 0);
        form.findViewById(R.id.date_table_et_create_time).performClick();
        form.getWindow().getDecorView().findViewWithTag("submit").performClick();
        type(form, R.id.date_table_et_name, "吴四");
        type(form, R.id.date_table_et_id_card, "11010519491231002X");
        type(form, R.id.date_table_et_mobile, "13800000041");
        type(form, R.id.date_table_et_emergency_contact, "吴妻");
        type(form, R.id.date_table_et_emergency_mobile, "13800000042");
        scan(c, R.id.date_table_iv_scan, "861234050000078");
        for (int slot : new int[]{R.id.date_table_iv_install, R.id.date_table_iv_shipowner, R.id.date_table_iv_ship_and_shipowner}) {
            photo(c, slot);
        }
        sign(c, R.id.date_table_iv_signature);
        assertEquals("861234050000078", text(form, R.id.date_table_et_imei_id));
        layout(form.getWindow().getDecorView());
        form.findViewById(R.id.text_right).performClick();
        await(() -> DateEntryUtils.readDateEntryListInfo(form).size() == 1);
        Rec added = ship("浙岱渔09002");
        assertEquals("861234050000078", added.s("deviceId"));
        assertEquals(text(form, R.id.date_table_et_create_time), added.s("buildDate"));
        DateEntry saved = DateEntryUtils.readDateEntryListInfo(form).get(0);
        assertEquals("岱山县渔船北斗终端登记", saved.getHead());
        assertTrue(new File(saved.getAllImg()).isFile());

        entries.pause().resume();
        assertEquals(1, list.getAdapter().getItemCount());
        type(entries.get(), R.id.date_entry_search, "吴四");
        assertEquals(1, list.getAdapter().getItemCount());
        type(entries.get(), R.id.date_entry_search, "浙岱渔09001");
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private String prefixes(Rec ship) {
        java.util.TreeSet<String> names = new java.util.TreeSet<>();
        for (Object k : ((Map<?, ?>) ship.get("appendix")).keySet()) {
            assertTrue(backend.server().state().files.get("upload/shipImgs/" + ship.s("shipNo") + k).length > 0);
            names.add(k.toString().substring(0, 5));
        }
        return names.toString();
    }
}
