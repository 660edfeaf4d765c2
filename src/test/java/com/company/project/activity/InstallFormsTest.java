/*
 * Robolectric tests that drive the installer screens (device installation, equipment disassembly,
 * the data-entry table and its list) against the backend held by the rule, then check the
 * backend's ship and device records and the entries saved on the device. The setup logs in
 * installer inst01 and points upload.url at the backend. It also grants the camera and registers a
 * camera activity, so the forms can request photos. The helpers answer each outside screen the way
 * Android does: the form is paused, the camera, scanner or signature pad answers, the result is
 * delivered, and the form is resumed. Every wait goes through await, which also runs the main
 * looper, so tasks the screens post get executed.
 */
package com.company.project.activity;

import static com.company.project.activity.InstallScreens.await;
import static com.company.project.activity.InstallScreens.layout;
import static com.company.project.activity.InstallScreens.open;
import static com.company.project.activity.InstallScreens.text;
import static com.company.project.activity.InstallScreens.toast;
import static com.company.project.activity.InstallScreens.type;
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
import android.widget.ImageView;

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

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.Random;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import backend.State.Rec;

/** Jobs 39-41 as installer inst01; camera, IMEI scanner and signature pad answer as Android does. */
@RunWith(RobolectricTestRunner.class)
public class InstallFormsTest {

    /**
     * A field rule, so each test method gets its own BackendRule instance; tests read the server's
     * url and mutable state through it.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Runs before every test, so each one starts as inst01 with a camera available and uploads
     * aimed at this test's server.
     */
    @Before
    public void installerWithACamera() throws Exception {
        JiMiUser user = new JiMiUser();
        user.setUserId("inst01");
        user.setUserType("0");
        JiMiUserManager.getInstance().setCurrentUser(user);
        JiMiUserManager.getInstance().getCurrentUser(); // loaded, as MineFragment does
        // The first test expects picture addresses to start with this url; the After method
        // removes the property so it does not leak into later tests.
        System.setProperty("upload.url", backend.server().url());
        // FileProvider keeps a static map that outlives a single test; clearing it by reflection
        // makes the provider rebuild its entries for this test's storage directories.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // With the permission already granted, the photo slots can start the camera straight away
        // and do not wait on a permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Public directories are rooted at the external storage directory, which is the root
        // photo() resolves output paths against.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Pictures must exist and be reported as mounted before a screen asks for somewhere to put
        // a photo.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        ShadowEnvironment.setExternalStorageState(pictures, Environment.MEDIA_MOUNTED);
        // This component is only registered, never run: Robolectric records the started intent,
        // and the helpers send back the result themselves.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        // ACTION_IMAGE_CAPTURE plus CATEGORY_DEFAULT is what an implicit camera intent needs to
        // resolve, so a screen that looks up a handler first will find this one.
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    @After
    public void clearSetting() {
        // Undoes the property set in the Before method.
        System.clearProperty("upload.url");
    }

    /**
     * Waits until a popup is showing, then clicks its row at the given adapter position; the
     * screens open these popups from search or type fields.
     */
    private static void pickInPopup(int listId, int position) throws Exception {
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // A popup's content is not laid out on its own, and the RecyclerView has no view holders
        // until it is, so the row lookup would return null without the layout call.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        layout(content);
        ((RecyclerView) content.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The camera writes a JPEG where asked; the form is paused meanwhile. */
    private static void photo(ActivityController<? extends Activity> c, int slot) throws Exception {
        // The slot must be an ImageView; its current drawable is kept so the wait below can tell
        // when the picture has been replaced.
        ImageView view = c.get().findViewById(slot);
        Object before = view.getDrawable();
        view.performClick();
        // Consumes the camera request started by the click; the test fails here if the click
        // started nothing.
        Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The form chooses the file, so the JPEG is written to the address in EXTRA_OUTPUT and no
        // data comes back in the result.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Random pixels make each of the 160×120 photos different.
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        // 160 * 120 = 19200 ints, one per pixel, written row by row with a scan size of 160.
        img.setRGB(0, 0, 160, 120, new Random().ints(160 * 120).toArray(), 0, 160);
        // Removing the 10-character "/external/" prefix maps the uri onto a real file, for example
        // "/external/a/b.jpg" becomes <external storage>/a/b.jpg.
        ImageIO.write(img, "jpg", new File(Environment.getExternalStorageDirectory(), out.getPath().substring("/external/".length())));
        // Pausing before the result and resuming after it is the order in which Android delivers a
        // result to an activity that was covered.
        c.pause();
        shadowOf(c.get()).receiveResult(camera, Activity.RESULT_OK, null);
        c.resume();
        // This is an identity comparison, so it is satisfied as soon as the slot holds any new
        // drawable object, even one equal to the old one.
        await(() -> view.getDrawable() != before);
        Thread.sleep(1000); // the app names photos by the second
    }

    /**
     * The scanner must be started with type 1. It is answered with result code 15 and the IMEI in
     * the "value" extra, which is what the screens under test read.
     */
    private static void scan(ActivityController<? extends Activity> c, int button, String imei) {
        c.get().findViewById(button).performClick();
        Intent scan = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(ScanCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(1, scan.getIntExtra("type", 0));
        c.pause();
        shadowOf(c.get()).receiveResult(scan, 15, new Intent().putExtra("value", imei));
        c.resume();
    }

    /**
     * Runs the real signature screen from the captured intent and draws one stroke, then confirms
     * it and hands that screen's own result code and intent back to the form.
     */
    private static void sign(ActivityController<? extends Activity> c, int slot) {
        c.get().findViewById(slot).performClick();
        Intent open = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        DateSignatureActivity pad = Robolectric.buildActivity(DateSignatureActivity.class, open).setup().get();
        // The pad has no size until it is laid out, and touches on a view with zero size would
        // fall outside it.
        layout(pad.getWindow().getDecorView());
        View lpv = pad.findViewById(R.id.date_signature_lpv);
        // A stroke down at (20,20), moving to (160,60) and lifting at (220,40), with event times
        // 0, 10 and 20 ms.
        lpv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        lpv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 60, 0));
        lpv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 220, 40, 0));
        // text_right is the confirm button; clicking it sets the result that is relayed below.
        pad.findViewById(R.id.text_right).performClick();
        c.pause();
        shadowOf(c.get()).receiveResult(open, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        c.resume();
    }

    /**
     * Linear search of the backend's ships by shipNo, returning null when none matches; callers
     * null-check it before use.
     */
    private Rec ship(String shipNo) {
        for (Rec s : backend.server().state().ships) if (s.s("shipNo").equals(shipNo)) return s;
        return null;
    }

    /**
     * The three photo slots of the install form, taken in this order.
     */
    private static final int[] INSTALL_PHOTOS = {R.id.device_installation_iv_install,
            R.id.device_installation_iv_shipowner, R.id.device_installation_iv_ship_and_shipowner};

    @Test
    public void installOnANewShipUploadsPhotosSignatureAndFormAsImg0ToImg4() throws Exception {
        ActivityController<DeviceInstallationActivity> c = open(DeviceInstallationActivity.class, null);
        DeviceInstallationActivity screen = c.get();
        // Searching by a partial number and picking the first hit fills the owner and ship type
        // from the found ship.
        type(screen, R.id.device_installation_et_search, "05005");
        screen.findViewById(R.id.device_installation_iv_search_et).performClick();
        pickInPopup(R.id.recyclerView, 0);
        assertEquals("钱船主", text(screen, R.id.device_installation_et_name));
        assertEquals("拖网渔船", text(screen, R.id.device_installation_et_ship_type));
        // Each search is remembered in the DeviceInstallSearch preference list, so this one search
        // is its only element.
        assertEquals("[05005]", SharedPrefrenceHelper.getListStringValue(screen, "DeviceInstallSearch").toString());

        // the owner's second boat, taken over from the found one
        type(screen, R.id.device_installation_et_ship_id, "浙岱渔09001");
        // The ship id typed just above is a new one; the owner data comes from the found ship.
        type(screen, R.id.device_installation_et_emergency_contact, "钱妻");
        type(screen, R.id.device_installation_et_emergency_mobile, "13800000015");
        scan(c, R.id.device_installation_iv_scan, "861234050000052");
        // With the IMEI scanned and the contacts filled, the only thing the first completion still
        // lacks is the photos, so it stops at the photo toast.
        screen.findViewById(R.id.device_installation_tv_complete).performClick();
        assertEquals("请拍摄船主与设备照", toast());
        for (int slot : INSTALL_PHOTOS) photo(c, slot);
        sign(c, R.id.device_installation_iv_signature);
        layout(screen.getWindow().getDecorView()); // the form is saved as a picture too
        screen.findViewById(R.id.device_installation_tv_complete).performClick();

        // Completion is asynchronous; the wait lasts until the new ship exists with five
        // attachments: the three photos, the signature and the form picture.
        await(() -> ship("浙岱渔09001") != null && ((Map<?, ?>) ship("浙岱渔09001").get("appendix")).size() == 5);
        Rec added = ship("浙岱渔09001");
        assertEquals("861234050000052", added.s("deviceId"));
        TreeSet<String> prefixes = new TreeSet<>();
        // The first five characters of each attachment name go into a TreeSet, which sorts them
        // and drops duplicates, so the check needs IMG0_ to IMG4_ each present at least once.
        for (Object name : ((Map<?, ?>) added.get("appendix")).keySet()) prefixes.add(name.toString().substring(0, 5));
        assertEquals("[IMG0_, IMG1_, IMG2_, IMG3_, IMG4_]", prefixes.toString());
        // The newest saved entry's combined picture must have been passed to the media scanner.
        DateEntry saved = DateEntryUtils.readDateEntryListInfo(screen).get(0);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAllImg()));

        // Gives the upload threads time to finish and runs what they posted, so the draft holds
        // the returned addresses before pausing saves it.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        c.pause(); // the draft now holds the pictures' addresses, on the stand-in (setting upload.url)
        String url = DateEntryUtils.readDateEntryInfo(screen).getSignatureImg();
        // The signature's address is under the backend's shipImgs path and starts with the ship id
        // followed by IMG3_.
        assertTrue(url, url.startsWith(backend.server().url() + "/LocationService/upload/shipImgs/浙岱渔09001IMG3_"));
        // A real HTTP GET of that address returns 200, so the file is served by the server and
        // does not exist only on the device.
        assertEquals(200, new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute().code());
    }

    @Test
    public void formChecksIdAndPhoneNumbersAndAsksOwnerFieldsByShipType() throws Exception {
        // The checks run in a fixed order, and each toast shows the first failing rule.
        DeviceInstallationActivity screen = open(DeviceInstallationActivity.class, null).get();
        type(screen, R.id.device_installation_et_imei_id, "861234050000078");
        type(screen, R.id.device_installation_et_ship_id, "浙岱渔09003");
        View complete = screen.findViewById(R.id.device_installation_tv_complete);
        // The ship type is checked before any owner field.
        complete.performClick();
        assertEquals("请选择船舶类型", toast());
        screen.findViewById(R.id.device_installation_et_ship_type).performClick();
        pickInPopup(R.id.pop_window_ship_type_rv, 0); // 1001: owner and contacts required
        type(screen, R.id.device_installation_et_name, "周三");
        type(screen, R.id.device_installation_et_id_card, "110105194912310020"); // wrong check character
        // Ten digits, one short of a mobile number, so the phone check fails once the ID card
        // passes.
        type(screen, R.id.device_installation_et_mobile, "1380000003");
        type(screen, R.id.device_installation_et_emergency_contact, "周妻");
        type(screen, R.id.device_installation_et_emergency_mobile, "13800000033");
        complete.performClick();
        assertEquals("身份证号格式不正确，请重新输入", toast());
        // A lowercase x is accepted as the check character.
        type(screen, R.id.device_installation_et_id_card, "11010519491231002x");
        complete.performClick();
        assertEquals("联系电话格式不正确，请重新输入", toast());
        type(screen, R.id.device_installation_et_mobile, "13800000033");
        // Emptying the emergency contact shows that 1001 requires it.
        type(screen, R.id.device_installation_et_emergency_contact, "");
        complete.performClick();
        assertEquals("请输入紧急联系人", toast());
        // 1002 needs no owner fields, only well-formed ones
        screen.findViewById(R.id.device_installation_et_ship_type).performClick();
        // Switching to the second type, 1002, keeps the filled fields, including the empty
        // emergency contact, yet validation goes on to the photos.
        pickInPopup(R.id.pop_window_ship_type_rv, 1);
        complete.performClick();
        assertEquals("请拍摄船主与设备照", toast());
    }

    @Test
    public void replacingNeedsASitePhotoAndRemovingLeavesTheShipWithoutTerminal() throws Exception {
        ActivityController<EquipmentDisassemblyActivity> c = open(EquipmentDisassemblyActivity.class, null);
        EquipmentDisassemblyActivity screen = c.get();
        ship("浙岱渔03002").put("shipName", "海丰号"); // a name that is not its number
        // Searching for part of the number and picking the first hit shows the terminal now on the
        // ship.
        type(screen, R.id.equipment_disassembly_et_search, "03002");
        screen.findViewById(R.id.equipment_disassembly_iv_search).performClick();
        pickInPopup(R.id.pop_window_ship_type_rv, 0);
        assertEquals("861234050000029", text(screen, R.id.equipment_disassembly_tv_last));
        scan(c, R.id.equipment_disassembly_iv_scan, "861234050000078");
        // A replacement with a new IMEI but no photo is refused.
        screen.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        assertEquals("拆换时需要拍照拆换现场", toast());
        photo(c, R.id.equipment_disassembly_iv_photo);
        screen.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        // A successful replacement closes the screen, and the backend ship then carries the
        // scanned IMEI.
        await(screen::isFinishing);
        assertEquals("拆换设备成功", toast());
        assertEquals("861234050000078", ship("浙岱渔03002").s("deviceId"));

        EquipmentDisassemblyActivity remove = open(EquipmentDisassemblyActivity.class, null).get();
        type(remove, R.id.equipment_disassembly_et_search, "03003");
        remove.findViewById(R.id.equipment_disassembly_iv_search).performClick();
        pickInPopup(R.id.pop_window_ship_type_rv, 0);
        // Choosing removal disables the new-IMEI field, and the ship is completed with no new
        // device.
        remove.findViewById(R.id.equipment_disassembly_rb_delete).performClick();
        assertFalse(remove.findViewById(R.id.equipment_disassembly_et_new).isEnabled());
        remove.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        await(remove::isFinishing);
        assertEquals("", ship("浙岱渔03003").s("deviceId"));
        // Any device record with either id must carry DismantleFlag "1"; ids that are not in the
        // list are not checked.
        for (Rec d : backend.server().state().devices) {
            if (d.s("deviceId").matches("861234050000029|861234050000037")) assertEquals("1", d.s("DismantleFlag"));
        }
    }

    @Test
    public void dataEntryFormOnFirstUseAsksForTheShipType() throws Exception {
        DateTableActivity form = open(DateTableActivity.class, null).get();
        type(form, R.id.date_table_et_head, "岱山县渔船北斗终端登记");
        type(form, R.id.date_table_et_imei_id, "861234050000078");
        type(form, R.id.date_table_et_ship_id, "浙岱渔09001");
        // The date field opens a picker whose confirm view is tagged "submit".
        form.findViewById(R.id.date_table_et_create_time).performClick();
        form.getWindow().getDecorView().findViewWithTag("submit").performClick();
        // text_right saves the table; with everything but the ship type filled, saving stops at
        // the ship type toast.
        form.findViewById(R.id.text_right).performClick();
        assertEquals("请选择船舶类型", toast());
    }

    @Test
    public void dataEntryFormModifiesAFoundShipAndListsItsPicture() throws Exception {
        // The entry list is opened first; its add button starts the table screen, which the test
        // builds from the captured intent.
        ActivityController<DateEntryActivity> entries = open(DateEntryActivity.class, null);
        RecyclerView list = entries.get().findViewById(R.id.date_entry_rv);
        entries.get().findViewById(R.id.date_entry_add).performClick();
        ActivityController<DateTableActivity> c = Robolectric.buildActivity(DateTableActivity.class,
                shadowOf(entries.get()).getNextStartedActivity()).setup();
        DateTableActivity form = c.get();
        // Saving an empty table reports the missing header before anything else.
        form.findViewById(R.id.text_right).performClick();
        assertEquals("请输入表头", toast());

        type(form, R.id.date_table_et_head, "岱山县渔船北斗终端登记");
        type(form, R.id.date_table_et_ship_id, "浙岱渔03001"); // looked up as it is typed
        // The name appears once the lookup by ship id has answered; it is then overwritten to
        // check that an edited owner reaches the backend.
        await(() -> "张海生".equals(text(form, R.id.date_table_et_name)));
        type(form, R.id.date_table_et_name, "张海生&张嫂");
        form.findViewById(R.id.date_table_et_ship_type).performClick();
        pickInPopup(R.id.pop_window_ship_type_rv, 0);
        form.findViewById(R.id.date_table_et_create_time).performClick();
        form.getWindow().getDecorView().findViewWithTag("submit").performClick();
        scan(c, R.id.date_table_iv_scan, "861234050000078");
        for (int slot : new int[]{R.id.date_table_iv_install, R.id.date_table_iv_shipowner, R.id.date_table_iv_ship_and_shipowner}) {
            photo(c, slot);
        }
        sign(c, R.id.date_table_iv_signature);
        // The scanner's value replaced the IMEI field.
        assertEquals("861234050000078", text(form, R.id.date_table_et_imei_id));
        // Lays out the window before saving, because the saved entry includes a picture of the
        // form.
        layout(form.getWindow().getDecorView());
        form.findViewById(R.id.text_right).performClick();

        // Saving is asynchronous; the local list holding one entry marks the end.
        await(() -> DateEntryUtils.readDateEntryListInfo(form).size() == 1);
        assertEquals("861234050000078", ship("浙岱渔03001").s("deviceId"));
        // The backend's buildDate is exactly the text the date picker put in the create-time
        // field.
        assertEquals(text(form, R.id.date_table_et_create_time), ship("浙岱渔03001").s("buildDate"));
        assertEquals("张海生&张嫂", ship("浙岱渔03001").s("shipOwner"));
        DateEntry saved = DateEntryUtils.readDateEntryListInfo(form).get(0);
        assertEquals("岱山县渔船北斗终端登记", saved.getHead());
        assertTrue(new File(saved.getAllImg()).isFile());
        // Pausing and resuming the list screen reloads the saved entries into its adapter.
        entries.pause().resume();
        assertEquals(1, list.getAdapter().getItemCount());
        // Searching for a ship id that no entry has empties the list.
        type(entries.get(), R.id.date_entry_search, "浙岱渔09001");
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
