/*
 * Exercises the crew report with its face check and the mobile law-enforcement screen against the
 * backend from BackendRule, whose recorded state the tests inspect after each save. Before each
 * test, system properties point the upload and face API settings at that backend; clearSettings
 * removes them afterwards. takePhoto plays the camera by writing a JPEG under the file name the
 * capture intent requested. Stored photos are seeded as one-colour JPEGs, which fixes the outcome
 * of each face comparison.
 */
package com.company.project.activity;

import static com.company.project.activity.FisheryScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.adapter.MobileLawEnforcementAdapter;
import com.company.project.utils.FileUtils;

import backend.State.Rec;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.*;
import java.io.*;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Crew report with the face check (job 35) and mobile law enforcement (job 37). */
@RunWith(RobolectricTestRunner.class)
public class CrewAndLawTest {
    /**
     * Paired by index with the values set before each test, and cleared by the same list
     * afterwards.
     */
    private static final String[] SETTINGS = {"upload.url", "face.api.url", "face.api.key", "face.secret.key"};

    @Rule
    public BackendRule backend = new BackendRule();

    @Before
    public void pointPhotosAndFaceApiAtStandIn() throws Exception {
        // Both URL settings point at the backend server.
        String[] values = {backend.server().url(), backend.server().url(), "app-key", "app-secret"};
        for (int i = 0; i < SETTINGS.length; i++) System.setProperty(SETTINGS[i], values[i]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        freshFileProvider();
    }

    @After
    public void clearSettings() throws Exception {
        for (String k : SETTINGS) System.clearProperty(k);
        freshFileProvider();
    }

    /** A JPEG of one colour. */
    private static byte[] jpeg(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Row-major fill: index i is column i % w, row i / w; with w 120, i 121 is (1, 1).
        for (int i = 0; i < w * h; i++) img.setRGB(i % w, i / w, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Plays the camera: writes a photo where the app asked for it and answers OK. */
    private static void takePhoto(Activity screen) throws IOException {
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo goes in the upload cache directory under the output URI's last segment, where
        // the screen asked for it.
        String name = camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment();
        try (FileOutputStream out = new FileOutputStream(new File(FileUtils.getCacheDirectory(screen, "upload_img"), name))) {
            out.write(jpeg(120, 160, 0x3060A0));
        }
        // No result data is needed, as the photo is already at the requested path.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
    }

    /** Opens the crew report from the in/out-port screen's crew icon, as that screen does. */
    private CrewReportActivity openCrewReport() throws Exception {
        login(backend, "13800000001");
        InAndOutActivity port = Robolectric.buildActivity(InAndOutActivity.class).setup().get();
        // The crew icon's intent needs the loaded port record, whose id P1001 it must carry.
        waitFor("port record", () -> ((TextView) port.findViewById(R.id.tv_ship_name)).length() > 0);
        port.findViewById(R.id.img_crew_report).performClick();
        Intent open = shadowOf(port).getNextStartedActivity();
        assertEquals("P1001", open.getStringExtra(CrewReportActivity.IN_OUT_PORT_ID));
        CrewReportActivity screen = Robolectric.buildActivity(CrewReportActivity.class, open).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_list);
        waitFor("crew list", () -> list.getAdapter().getItemCount() == 2);
        return screen;
    }

    /** Job 35: a new member is filled in from the registry, photographed, face-checked, uploaded and sent as "cert,name,phone;". */
    @Test
    public void addCrewMemberWithPhotoAndSubmit() throws Exception {
        // Submitting with no certificate number is refused. A number fills the name and phone from
        // the registry, and submitting then asks for a photo. The third row appears once the photo
        // is checked and uploaded under the certificate number.
        CrewReportActivity screen = openCrewReport();
        screen.findViewById(R.id.img_add_crew).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("id不可为空！", lastToast());

        ((EditText) dialog.findViewById(R.id.edit_card_num)).setText("33090219881111009X");
        // Runs main-looper tasks due within one second, giving work delayed by typing a chance to
        // run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        EditText name = dialog.findViewById(R.id.edit_name);
        waitFor("registry fill-in", () -> name.length() > 0);
        assertEquals("周轮机", name.getText().toString());
        assertEquals("13600000003", ((EditText) dialog.findViewById(R.id.edit_phone)).getText().toString());
        dialog.findViewById(R.id.submit).performClick();
        takePhoto(screen);
        RecyclerView list = screen.findViewById(R.id.rv_list);
        waitFor("checked photo row", () -> list.getAdapter().getItemCount() == 3);
        assertTrue(backend.server().state().files.containsKey("upload/imgs/33090219881111009X.jpg"));

        screen.findViewById(R.id.text_right).performClick();
        waitForToast("保存成功");
        // Exactly one stored crew row for this port record joins to the new member's certificate,
        // name and phone.
        assertEquals(1, backend.server().state().portCrews.stream().filter(c -> c.s("inOutPortId").equals("P1001")
                && (c.s("certNo") + "," + c.s("crewName") + "," + c.s("phoneNo")).equals("33090219881111009X,周轮机,13600000003")).count());
    }

    /**
     * Changes a row's phone in its edit dialog and answers the camera that follows.
     */
    private void editPhone(CrewReportActivity screen, int row, String phone) throws IOException {
        row(screen.findViewById(R.id.rv_list), row, R.id.btn_edit).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edit_phone)).setText(phone);
        dialog.findViewById(R.id.submit).performClick();
        takePhoto(screen);
    }

    /**
     * Job 35: an edited member's new photo is compared with the stored one: under a score of 80 it is
     * refused, else the edit is saved. Robolectric's legacy graphics decode the camera's photo as a
     * plain black 100x100 picture, so that is the first member's stored "same face".
     */
    @Test
    public void editCrewMemberComparesFaces() throws Exception {
        // Member 0's stored photo is black and member 1's is near-white, so only member 0 matches
        // the decoded black photo.
        backend.server().state().files.put("upload/imgs/330902197802180040.jpg", jpeg(100, 100, 0));
        backend.server().state().files.put("upload/imgs/330902199209090051.jpg", jpeg(100, 100, 0xF8F8F8));
        CrewReportActivity screen = openCrewReport();
        List<Rec> crews = backend.server().state().portCrews;
        editPhone(screen, 1, "13600000008");
        waitForToast("图片比对失败！");
        // A refused comparison leaves the backend phone as it was.
        assertEquals("13600000002", crews.get(1).s("phoneNo"));
        editPhone(screen, 0, "13600000009");
        waitForToast("修改成功");
        assertEquals("13600000009", crews.get(0).s("phoneNo"));

        RecyclerView list = screen.findViewById(R.id.rv_list);
        // After confirming, the list and the backend each keep one member.
        row(list, 1, R.id.btn_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        waitForToast("删除成功");
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, crews.size());
    }

    /** Job 37: the ship's records come 20 a page; two violation types, a scene photo and the signature are stored with the record. */
    @Test
    public void recordViolationWithPhotoAndSignature() throws Exception {
        // 21 records fill a first page of 20 and a second of one.
        for (int i = 0; i < 21; i++) {
            Rec r = new Rec();
            r.put("shipNo", "浙岱渔03001");
            r.put("processingTime", String.format("2024-03-%02d 10:00:00", i + 1));
            r.put("illegalDesc", "3");
            backend.server().state().lawRecords.add(r);
        }
        login(backend, "law01");
        MobileLawEnforcementActivity screen = Robolectric.buildActivity(MobileLawEnforcementActivity.class).setup().get();
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入船名号！", lastToast());

        ((EditText) screen.findViewById(R.id.edit_shipNo)).setText("浙岱渔03001");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView history = screen.findViewById(R.id.rv_list);
        MobileLawEnforcementAdapter records = (MobileLawEnforcementAdapter) history.getAdapter();
        waitFor("first page", () -> records.getData().size() == 20);
        assertEquals("13800000001", ((TextView) screen.findViewById(R.id.tv_shipOwner)).getText().toString());
        // Each poll scrolls to the 21st position and lays out again, so the next-page load can
        // start and its row be counted.
        waitFor("second page", () -> {
            history.scrollToPosition(20);
            layout(history.getRootView());
            return records.getData().size() == 21;
        });

        tapForDialog(screen.findViewById(R.id.tv_violations));
        // The stored illegalDesc below is these two choices' comma-joined codes.
        pickInDialog("无证捕捞", "超范围作业").findViewById(R.id.btn_submit).performClick();
        ((RadioButton) screen.findViewById(R.id.rb_normal)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.cb_certificateInfo)).setChecked(true);
        ((EditText) screen.findViewById(R.id.edit_punishDesc)).setText("罚款2000元 & 没收网具");

        RecyclerView pictures = screen.findViewById(R.id.rv_pictures);
        row(pictures, 0, R.id.img_up).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.text_take_photo).performClick();
        takePhoto(screen);
        // The list starts with one row; the photo makes two and the signature three, after which
        // another signature is refused.
        assertEquals(2, pictures.getAdapter().getItemCount());

        screen.findViewById(R.id.btn_signature).performClick();
        Intent sign = shadowOf(screen).getNextStartedActivityForResult().intent;
        DateSignatureActivity pad = Robolectric.buildActivity(DateSignatureActivity.class, sign).setup().get();
        layout(pad.getWindow().getDecorView());
        View lpv = pad.findViewById(R.id.date_signature_lpv);
        // Down, move and up draw a stroke, so the pad has something to save.
        lpv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        lpv.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        lpv.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 40, 0));
        pad.findViewById(R.id.text_right).performClick();
        assertTrue(pad.isFinishing());
        shadowOf(screen).receiveResult(sign, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertEquals(3, pictures.getAdapter().getItemCount());
        screen.findViewById(R.id.btn_signature).performClick();
        assertEquals("现场图片与签名最多只能上传两张图片！", lastToast());

        screen.findViewById(R.id.btn_submit).performClick();
        waitForToast("保存成功");
        // The new record follows the 21 seeded ones. Joined with "|" are the violation codes, law
        // type, certificate flag, punishment text with its ampersand intact and the officer's id;
        // the picture list then resets to one row.
        Rec stored = backend.server().state().lawRecords.get(21);
        assertEquals("1,4|1|1|罚款2000元 & 没收网具|law01", stored.s("illegalDesc") + "|" + stored.s("lawType") + "|"
                + stored.s("certificateInfo") + "|" + stored.s("punishDesc") + "|" + stored.s("punishUserId"));
        assertEquals(2, ((List<?>) stored.get("files")).size());
        assertEquals(1, pictures.getAdapter().getItemCount());

        // a ship number the search doesn't find leaves no ship to record against
        ((EditText) screen.findViewById(R.id.edit_shipNo)).setText("浙岱渔09999");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // An unknown ship leaves the following submit refused, so the count stays at 22.
        waitForToast("未搜索到船名号为“浙岱渔09999”相关信息！");
        screen.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入船名号！", lastToast());
        assertEquals(22, backend.server().state().lawRecords.size());
    }
}
