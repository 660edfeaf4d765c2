/*
 * Checks, by binding rows through a real RecyclerView under Robolectric, what four list adapters
 * show and report for given model objects and a signed-in user. Each test signs a user in through
 * the JiMiUserManager singleton, builds an adapter, attaches it with show(), feeds data and calls
 * layout() so rows are bound before they are read with row(). The user type and the user id decide
 * which buttons a row shows. The singleton is cleared before and after each test so no sign-in
 * leaks between tests.
 */
package com.company.project.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.company.project.R;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.Catches;
import com.company.project.model.ImgInfo;
import com.company.project.model.GroupItem;
import com.company.project.model.jimimodel.Alarm;
import com.company.project.model.jimimodel.Device;
import com.company.project.model.jimimodel.JiMiUser;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Rules the list rows hold: which actions a group member's row offers (DeviceAdapter), how a device
 * row shows its state and the buttons each user kind gets (DeviceListAdapter), and how alarm rows
 * keep their selection (WarnListAdapter). Rows are bound by a real RecyclerView.
 */
@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

    private Context context;

    @Before
    public void setUp() {
        // The theme wrapper lets row layouts that use theme attributes inflate; the bare
        // application context carries no AppTheme.
        context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // Dropping the singleton makes the next getInstance() build a fresh manager instead of
        // reusing the previous test's session.
        JiMiUserManager.setmInstance(null);
    }

    @After
    public void tearDown() {
        JiMiUserManager.setmInstance(null);
    }

    // ---- DeviceAdapter: a group's member rows (job 20: answer an invite / leave a group) ----

    @Test
    public void memberRowOffersAnswerOrQuitOnlyOnTheMembersOwnRow() {
        signIn("u1", "2", null);
        // All four rows belong to a group created by c9; the last argument is the member state,
        // "0" invited, "1" joined and "2" refused as the assertions below treat them.
        Device invited = member("u1", "c9", "0");
        Device joined = member("u1", "c9", "1");
        Device refused = member("u1", "c9", "2");
        Device other = member("u2", "c9", "1");
        // Only the invited row gets a device state, which is why only row 0's state text is
        // checked below.
        invited.setDeviceState("1");
        final List<Object[]> clicks = new ArrayList<>();
        // Records the clicked view's id and the bound item for every click the adapter passes to
        // its listener.
        DeviceAdapter adapter = new DeviceAdapter((a, v, item) -> clicks.add(new Object[]{v.getId(), item}));
        RecyclerView rv = show(adapter);
        adapter.setNewData(Arrays.asList(invited, joined, refused, other));
        layout(rv);

        View row = row(rv, 0);
        assertShown(row, R.id.rl_handle, R.id.btn_agree, R.id.btn_refuse, R.id.tv_is_self, R.id.btn_jie_bang);
        assertGone(row, R.id.btn_quit, R.id.tv_is_creator, R.id.tv_is_remove);
        // A device state of "1" gives the same text and orange colour as onlineFlag "1" does in
        // DeviceListAdapter below.
        assertEquals("静止", text(row, R.id.text_device_state));
        assertEquals(0xFFF77E06, ((TextView) row.findViewById(R.id.text_device_state)).getCurrentTextColor());
        row.findViewById(R.id.btn_agree).performClick();
        row.findViewById(R.id.btn_refuse).performClick();

        row = row(rv, 1);
        assertShown(row, R.id.rl_handle, R.id.btn_quit);
        assertGone(row, R.id.btn_agree, R.id.btn_refuse);
        row.findViewById(R.id.btn_quit).performClick();

        // A refused member (state "2") on the user's own row is offered no action at all.
        assertGone(row(rv, 2), R.id.rl_handle, R.id.btn_agree, R.id.btn_refuse, R.id.btn_quit);

        row = row(rv, 3);
        // The row of another user (u2) offers nothing to u1, even though u2 has joined.
        assertGone(row, R.id.rl_handle, R.id.btn_quit, R.id.tv_is_self, R.id.tv_is_remove, R.id.btn_jie_bang);

        // Exactly three clicks reach the listener: agree and refuse on row 0 and quit on row 1,
        // each carrying the row's own Device.
        assertEquals(3, clicks.size());
        assertEquals(R.id.btn_agree, clicks.get(0)[0]);
        assertSame(invited, clicks.get(0)[1]);
        assertEquals(R.id.btn_refuse, clicks.get(1)[0]);
        assertEquals(R.id.btn_quit, clicks.get(2)[0]);
        assertSame(joined, clicks.get(2)[1]);
    }

    @Test
    public void creatorSeesRemoveOnOthersRowsAndNoActionsOnOwn() {
        // The signed-in id matches the createGroupUser of both rows, so this user is the creator.
        signIn("c9", "2", null);
        Device own = member("c9", "c9", "1");
        Device other = member("u2", "c9", "0");
        final List<Device> removed = new ArrayList<>();
        DeviceAdapter adapter = new DeviceAdapter((a, v, item) -> {
            if (v.getId() == R.id.tv_is_remove) removed.add(item);
        });
        RecyclerView rv = show(adapter);
        adapter.setNewData(Arrays.asList(own, other));
        layout(rv);

        View row = row(rv, 0);
        assertShown(row, R.id.tv_is_self, R.id.tv_is_creator);
        assertGone(row, R.id.rl_handle, R.id.tv_is_remove, R.id.btn_quit);

        row = row(rv, 1);
        assertShown(row, R.id.tv_is_remove);
        assertGone(row, R.id.rl_handle, R.id.btn_agree, R.id.tv_is_self, R.id.tv_is_creator);
        row.findViewById(R.id.tv_is_remove).performClick();
        assertEquals(Arrays.asList(other), removed);
    }

    // ---- DeviceListAdapter: grouped device list (jobs 9, 12-17, 37) ----

    @Test
    public void deviceRowShowsStateTextColourAndIconByOnlineFlag() {
        signIn("u1", "2", null);
        String[] flags = {"1", "2", "3", "0"};
        String[] texts = {"静止", "行驶中", "注销", "离线"};
        // Colours and icons line up with flags by index, so onlineFlag "2" expects 0xFF21D06B and
        // the lvchuan icon.
        int[] colours = {0xFFF77E06, 0xFF21D06B, 0xFF989898, 0xFF4D4D4D};
        int[] icons = {R.mipmap.orange_ship, R.mipmap.lvchuan, R.mipmap.red_fork_ship, R.mipmap.icon_ship};
        GroupItem group = new GroupItem();
        group.setGroupName("一号船队");
        for (String flag : flags) {
            Device d = device("u1", flag);
            // Only the flag "1" device asks for the operation bar, which is why the loop expects
            // it visible only at i == 0.
            d.setShowOperation("1".equals(flag) ? 1 : 0);
            group.addSubItem(d);
        }
        DeviceListAdapter adapter = new DeviceListAdapter(new ArrayList<MultiItemEntity>(), context, true);
        RecyclerView rv = show(adapter);
        adapter.setNewData(new ArrayList<MultiItemEntity>(Arrays.asList(group)));
        adapter.expandAll();
        layout(rv);

        // Five rows: the group header at position 0 and its four devices at 1 to 4 after
        // expandAll().
        assertEquals(5, adapter.getItemCount());
        assertEquals("一号船队", text(row(rv, 0), R.id.text_group_name));
        for (int i = 0; i < flags.length; i++) {
            View row = row(rv, i + 1);
            assertEquals(texts[i], text(row, R.id.text_device_state));
            assertEquals(colours[i], ((TextView) row.findViewById(R.id.text_device_state)).getCurrentTextColor());
            assertEquals(icons[i], resId(((ImageView) row.findViewById(R.id.img_type)).getDrawable()));
            // Row i + 1 holds flags[i], so the header row is skipped.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.operation_container).getVisibility());
        }
    }

    @Test
    public void deviceRowButtonsFollowTheUserKind() {
        // end user: alarms and unbind, no law enforcement
        View row = bindOneDevice("2", null);
        // User type "2" with no law flag is treated as an end user.
        assertShown(row, R.id.btn_warn, R.id.btn_jie_bang);
        assertGone(row, R.id.btn_law);
        // organisation without the law role: law button shown as not allowed, no alarms, no unbind
        row = bindOneDevice("1", "0");
        assertShown(row, R.id.btn_law);
        assertGone(row, R.id.btn_warn, R.id.btn_jie_bang);
        assertEquals(R.drawable.bg_result_button_enable, resId(row.findViewById(R.id.btn_law).getBackground()));
        // law enforcement user: law button shown as usable
        row = bindOneDevice("1", "1");
        assertShown(row, R.id.btn_law);
        assertEquals(R.drawable.bg_result_button, resId(row.findViewById(R.id.btn_law).getBackground()));
    }

    @Test
    public void groupHeaderTapTogglesItsDevicesAndArrow() {
        signIn("u1", "2", null);
        GroupItem group = new GroupItem();
        group.setGroupName("二号船队");
        group.addSubItem(device("u1", "1"));
        group.addSubItem(device("u1", "2"));
        DeviceListAdapter adapter = new DeviceListAdapter(new ArrayList<MultiItemEntity>(), context, true);
        RecyclerView rv = show(adapter);
        adapter.setNewData(new ArrayList<MultiItemEntity>(Arrays.asList(group)));
        layout(rv);
        // setNewData alone leaves the group collapsed, so only the header row counts.
        assertEquals(1, adapter.getItemCount());
        assertEquals(R.mipmap.icon_dropdown, resId(((ImageView) row(rv, 0).findViewById(R.id.img_expland)).getDrawable()));

        // Tapping the header expands it to three rows and swaps the arrow icon; a second tap
        // collapses it back to one row.
        row(rv, 0).performClick();
        layout(rv);
        assertEquals(3, adapter.getItemCount());
        // Position 2 is the second device, whose onlineFlag "2" gives the moving-state text.
        assertEquals("行驶中", text(row(rv, 2), R.id.text_device_state));
        assertEquals(R.mipmap.icon_onthepull, resId(((ImageView) row(rv, 0).findViewById(R.id.img_expland)).getDrawable()));

        row(rv, 0).performClick();
        layout(rv);
        assertEquals(1, adapter.getItemCount());
        assertEquals(R.mipmap.icon_dropdown, resId(((ImageView) row(rv, 0).findViewById(R.id.img_expland)).getDrawable()));
    }

    // ---- WarnListAdapter: alarm list with selection for delete (job 16) ----

    @Test
    public void alarmRowsKeepTheirSelectionAcrossRebinds() {
        Alarm a = alarm("861001", "闽渔1号", "越界报警");
        Alarm b = alarm("861002", "闽渔2号", "SOS报警");
        WarnListAdapter adapter = new WarnListAdapter(R.layout.warn_list_item, new ArrayList<Alarm>());
        // The adapter is given this very list, so the assertions below can watch it change in
        // place.
        List<Alarm> preselected = new ArrayList<>(Arrays.asList(b));
        adapter.setCheckedItems(preselected);
        RecyclerView rv = show(adapter);
        adapter.setNewData(new ArrayList<>(Arrays.asList(a, b)));
        layout(rv);

        View row = row(rv, 0);
        assertEquals("IMEI:861001", text(row, R.id.item_imei));
        assertEquals("闽渔1号", text(row, R.id.item_name));
        assertEquals("越界报警", text(row, R.id.item_state));
        assertFalse(((CheckBox) row.findViewById(R.id.map_checkbox)).isChecked());
        assertTrue(((CheckBox) row(rv, 1).findViewById(R.id.map_checkbox)).isChecked());

        row.findViewById(R.id.map_checkbox).performClick();
        row(rv, 1).findViewById(R.id.map_checkbox).performClick();
        // Clicking row 0 added a and clicking row 1 removed b, so the same list object now holds
        // only a.
        assertSame(preselected, adapter.getCheckedItems());
        assertEquals(Arrays.asList(a), preselected);

        // A full rebind must rebuild each checkbox from the checked list, not from the recycled
        // view's old state.
        adapter.notifyDataSetChanged();
        layout(rv);
        assertTrue(((CheckBox) row(rv, 0).findViewById(R.id.map_checkbox)).isChecked());
        assertFalse(((CheckBox) row(rv, 1).findViewById(R.id.map_checkbox)).isChecked());
    }

    // ---- CatchesReportAddAdapter: editable catch weights (fishery report) ----

    @Test
    public void recycledCatchRowKeepsThePreviousItemsWeight() {
        Catches first = new Catches();
        first.setTypeName("带鱼");
        first.setWeight("12");
        Catches second = new Catches();
        second.setTypeName("鲳鱼");
        second.setWeight("30");
        CatchesReportAddAdapter adapter = new CatchesReportAddAdapter();
        RecyclerView rv = show(adapter);
        // The second setNewData rebinds a row first bound to the first item.
        adapter.setNewData(new ArrayList<>(Arrays.asList(first)));
        layout(rv);
        adapter.setNewData(new ArrayList<>(Arrays.asList(second)));
        layout(rv);
        // The row shows the second item's weight, and typing into the recycled field has not
        // written back into the first item.
        assertEquals("30", text(row(rv, 0), R.id.edit_weight));
        assertEquals("12", first.getWeight());
    }

    // ---- AddImageAdapter: photo tiles of the law enforcement record (job 37) ----

    @Test
    public void photoTileFromALocalFileIsDecodedToTheTileSize() throws Exception {
        File file = new File(context.getCacheDir(), "scene.jpg");
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(img, "jpg", file);
        ImgInfo photo = new ImgInfo();
        photo.setLocalPath(file.getAbsolutePath());
        AddImageAdapter adapter = new AddImageAdapter(context);
        RecyclerView rv = show(adapter);
        adapter.setNewData(new ArrayList<>(Arrays.asList(photo)));
        // bound ahead of layout, as a prefetched row is: the tile is still 0 x 0
        adapter.bindViewHolder(adapter.createViewHolder(rv, adapter.getItemViewType(0)), 0);
        // Decoding finishes off the main thread; this polls up to 100 times, 20 ms apart (about 2
        // s), idling the main looper so posted results land.
        for (int i = 0; i < 100 && photo.getBitmap() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // 400 px photo into an 80 dp tile (mdpi): sampled by 5, not reduced to a dot
        assertEquals(80, photo.getBitmap().getWidth());
    }

    // ---- helpers ----

    private View bindOneDevice(String userType, String lawExecutor) {
        // Reset first because one test calls this helper three times with different users.
        JiMiUserManager.setmInstance(null);
        signIn("u1", userType, lawExecutor);
        List<MultiItemEntity> data = new ArrayList<>();
        data.add(device("u1", "1"));
        // Passing the device straight into the constructor, with no group header, puts it at
        // position 0.
        DeviceListAdapter adapter = new DeviceListAdapter(data, context, true);
        RecyclerView rv = show(adapter);
        return row(rv, 0);
    }

    private void signIn(String userId, String userType, String lawExecutor) {
        // Gson fills a JiMiUser from hand-built JSON; when lawExecutor is null the key is left
        // out, so the field keeps its default.
        JiMiUser user = new Gson().fromJson("{\"userId\":\"" + userId + "\",\"userName\":\"测试\",\"userType\":\""
                + userType + "\"" + (lawExecutor == null ? "" : ",\"lawExecutor\":\"" + lawExecutor + "\"") + "}", JiMiUser.class);
        // Called before setCurrentUser so the new user is set after the stored users are removed.
        JiMiUserManager.getInstance().removeUsers();
        JiMiUserManager.getInstance().setCurrentUser(user);
    }

    private static Device member(String userId, String creator, String memberState) {
        // A null online flag goes into string concatenation, so the device id becomes "86" +
        // userId + "null", for example "86u1null".
        Device d = device(userId, null);
        d.setCreateGroupUser(creator);
        d.setGroupMemberState(memberState);
        d.setShipName("船" + userId);
        return d;
    }

    private static Device device(String userId, String onlineFlag) {
        Device d = new Device();
        d.setUserId(userId);
        // For example device("u1", "1") gets the id "86u11" and the name "设备1".
        d.setDeviceId("86" + userId + onlineFlag);
        d.setDeviceName("设备" + onlineFlag);
        d.setOnlineFlag(onlineFlag);
        d.setActiveFlag("1");
        return d;
    }

    private static Alarm alarm(String deviceId, String deviceName, String alarmName) {
        return new Gson().fromJson("{\"deviceId\":\"" + deviceId + "\",\"deviceName\":\"" + deviceName
                + "\",\"alarmName\":\"" + alarmName + "\",\"alarmTime\":\"2024-05-01 08:00:00\"}", Alarm.class);
    }

    private RecyclerView show(RecyclerView.Adapter<?> adapter) {
        // The adapter is attached and laid out at once, so any data passed to its constructor is
        // already bound when this returns.
        RecyclerView rv = new RecyclerView(context);
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(adapter);
        layout(rv);
        return rv;
    }

    private static void layout(RecyclerView rv) {
        // A fixed 1080 × 5000 px exact size leaves room for every row these tests use, so each one
        // is laid out and has a view holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
    }

    private static View row(RecyclerView rv, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // throws if layout() was skipped after a data change.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int resId(Drawable drawable) {
        // Robolectric's shadow records the resource id the drawable was loaded from, which lets a
        // test compare images by id.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static void assertShown(View row, int... ids) {
        for (int id : ids) {
            // The failure message names the view by its resource entry name, so a failing test
            // says which view was wrongly hidden.
            assertEquals(row.getResources().getResourceEntryName(id) + " shown", View.VISIBLE, row.findViewById(id).getVisibility());
        }
    }

    private static void assertGone(View row, int... ids) {
        for (int id : ids) {
            assertEquals(row.getResources().getResourceEntryName(id) + " gone", View.GONE, row.findViewById(id).getVisibility());
        }
    }
}
