/*
 * Runs the notice list screen against BackendRule's backend and its three seeded notices, logged
 * in before each test as one fixed user. The local await polls a condition while idling the main
 * looper. open starts the screen through NoticeListActivity.start and waits for the first page.
 * row forces a 1080x1920 layout so RecyclerView view holders exist to query. The tests cover read
 * marking and the unread count, paging, image and document attachments with the viewer's download
 * cache, and replies recorded in the backend state.
 */
package com.company.project.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.company.project.BackendRule;
import com.company.project.R;
import com.company.project.StartApp;
import com.company.project.dialog.ImageShowDialog;
import com.company.project.dialog.NoticeReplyDialog;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.model.jimimodel.AlarmMsg;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.server.DataServer;
import com.company.project.utils.Md5Tool;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsReaderView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.State.Rec;

/**
 * Job 38: the notices screen the 通知公告 tile opens, against the backend stand-in's three seeded
 * notices (N3 plain, N2 with a PDF, N1 with an image), as user 13800000001.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeListActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * The id used in the unread-count query and expected on stored replies.
     */
    private static final String USER = "13800000001";

    @Before
    public void logIn() {
        JiMiUser user = new JiMiUser();
        user.setUserId(USER);
        user.setUserName("张海生");
        user.setUserType("2");
        JiMiUserManager.getInstance().setCurrentUser(user);
        // the tile's own check before it opens the screen, which loads the session
        assertEquals(USER, JiMiUserManager.getInstance().getCurrentUser().getUserId());
    }

    /**
     * Polls up to 400 times with 20 ms sleeps, about 8 seconds in total, idling the main looper
     * after each sleep so callbacks posted by background HTTP work run. A final failure reports
     * the last toast.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out; toast " + lastToast(), done.call());
    }

    /** Opens the screen the way CommunicationFragment's tile does and waits for the first page. */
    private static NoticeListActivity open(int type) throws Exception {
        // A bare host activity lets start build the intent exactly as the tile does; Robolectric
        // records it rather than launching it, so it is replayed into buildActivity.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NoticeListActivity.start(host, type);
        Intent intent = shadowOf(host).getNextStartedActivity();
        final NoticeListActivity screen = Robolectric.buildActivity(NoticeListActivity.class, intent).setup().get();
        final RecyclerView list = screen.findViewById(R.id.rv_list);
        // Waiting for more than one item covers the first notices plus the trailing row that the
        // paging test counts as the extra 1.
        await(() -> list.getAdapter().getItemCount() > 1);
        return screen;
    }

    /**
     * Measuring and laying out the decor view at 1080x1920 makes RecyclerView bind holders.
     * findViewHolderForAdapterPosition returns null for positions not laid out, so far rows are
     * scrolled to first.
     */
    private static View row(Activity screen, int listId, int position) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        RecyclerView list = screen.findViewById(listId);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns getTZLX1 from a synchronous GetMsgType request for USER, the figure these tests
     * treat as the unread notice count.
     */
    private int unreadNotices(Activity screen) throws Exception {
        // as MainActivity's request 29 reads the tile badges
        ResultJson result = DataServer.getInstance(screen).getResultSync(
                "LocationService/api.Servlet?method=GetMsgType&userId=" + USER, AlarmMsg.class);
        return ((AlarmMsg) result.getData()).getTZLX1();
    }

    /**
     * The toast's text lives in the app's tv_toast view, so it is read from there; null means no
     * toast has been shown.
     */
    private static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    @Test
    public void openingANoticeMarksItReadAndTheUnreadCountFalls() throws Exception {
        final NoticeListActivity screen = open(NoticeListActivity.PARAM_TYPE_NOTICE);
        assertEquals("通知公告", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
        // All three seeded notices start unread.
        assertEquals(3, unreadNotices(screen));
        // newest first, all unread
        assertEquals("北斗终端年度检测安排", text(row(screen, R.id.rv_list, 0), R.id.tv_title));
        final View row = row(screen, R.id.rv_list, 1);
        assertEquals("台风防御工作紧急通知", text(row, R.id.tv_title));
        // The row ends with its view count, which opening this notice raises from 5 to 6.
        assertTrue(text(row, R.id.tv_user_time).endsWith("|   5次"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.view_unread).getVisibility());

        row.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_detail).getVisibility());
        assertTrue(((TextView) screen.findViewById(R.id.tv_notice_content)).getText().toString().startsWith("受台风影响"));
        // Read marking goes through the backend, so the dot disappears only after the reply; the
        // row is looked up again on each poll because its holder may be rebound.
        await(() -> row(screen, R.id.rv_list, 1).findViewById(R.id.view_unread).getVisibility() == View.GONE);
        assertTrue(text(row(screen, R.id.rv_list, 1), R.id.tv_user_time).endsWith("|   6次"));
        // The backend's count drops by one, from 3 to 2, for the notice that was opened.
        assertEquals(2, unreadNotices(screen));

        // back closes the notice, then the screen
        screen.onBackPressed();
        // The first back press only hides the detail pane and leaves the screen running.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_detail).getVisibility());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loadMoreAppendsTheNextPageUntilThereIsNoMore() throws Exception {
        // Notices are added under the state's lock so the backend never reads the list mid-change.
        synchronized (backend.server().state()) {
            // Nine extra notices plus the three seeded make twelve; the first page shows ten of
            // them plus the trailing row.
            for (int i = 0; i < 9; i++) {
                Rec n = new Rec();
                n.put("noticeId", "X" + i);
                n.put("type", "1");
                n.put("title", "旧通知" + i);
                n.put("sendDate", "2020-01-0" + (i + 1) + " 08:00:00");
                backend.server().state().notices.add(n);
            }
        }
        final NoticeListActivity screen = open(NoticeListActivity.PARAM_TYPE_NOTICE);
        final RecyclerView list = screen.findViewById(R.id.rv_list);
        assertEquals(10 + 1, list.getAdapter().getItemCount());
        // the load-more row comes into view and asks for page 2
        row(screen, R.id.rv_list, 0);
        // Scrolling to position 10, the trailing row, requests page 2; each poll lays the list out
        // again so the scroll and the new items take effect.
        list.scrollToPosition(10);
        await(() -> {
            row(screen, R.id.rv_list, 0);
            return list.getAdapter().getItemCount() == 12 + 1;
        });
        list.scrollToPosition(12);
        // With all twelve loaded, the trailing row at 12 reports that there is no more data, and
        // 旧通知0 sits last at 11.
        assertEquals("没有更多数据", ((TextView) ((ViewGroup) row(screen, R.id.rv_list, 12)).getChildAt(1)).getText().toString());
        assertEquals("旧通知0", text(row(screen, R.id.rv_list, 11), R.id.tv_title));
    }

    @Test
    public void attachmentsOpenImagesInThePagerAndFilesInTheViewerAfterDownload() throws Exception {
        // the real launch: once the terms are accepted StartUpActivity starts the SDKs, X5 among them
        final Activity startUp = StartApp.launch();
        // Waits for the guide, accepts the terms dialog and skips it; the viewer test later
        // depends on QbSdk reporting that X5 has been initialised.
        StartApp.step(70, () -> startUp.findViewById(R.id.rl_guide).isShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sure).performClick();
        startUp.findViewById(R.id.img_skip).performClick();
        StartApp.step(100, QbSdk::getIsInitX5Environment);
        NoticeListActivity screen = open(NoticeListActivity.PARAM_TYPE_NOTICE);
        // Position 2 is N1, whose image attachment opens ImageShowDialog showing picture 1 of 1.
        row(screen, R.id.rv_list, 2).performClick();
        View image = row(screen, R.id.rv_appendix, 0);
        assertEquals("休渔区域图.png", text(image, R.id.tv_name));
        image.findViewById(R.id.tv_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ImageShowDialog);
        assertTrue(dialog.isShowing());
        assertEquals("1/1", ((TextView) dialog.findViewById(R.id.text_pic)).getText().toString());
        dialog.dismiss();

        // Back closes N1's detail; position 1 is N2, whose PDF attachment starts TBSActivity with
        // the notice id and the file's URL on the backend.
        screen.onBackPressed();
        row(screen, R.id.rv_list, 1).performClick();
        row(screen, R.id.rv_appendix, 0).findViewById(R.id.tv_name).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(TBSActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("N2", intent.getStringExtra("noticeId"));
        String url = intent.getStringExtra("path");
        assertTrue(url, url.startsWith(backend.server().url()) && url.endsWith("typhoon-plan.pdf"));

        TBSActivity viewer = Robolectric.buildActivity(TBSActivity.class, intent).setup().get();
        assertEquals("台风防御预案.pdf", ((TextView) viewer.findViewById(R.id.tv_title)).getText().toString());
        // The viewer caches under notice/ in external storage, named by Md5Tool.hashKey of the URL
        // plus .pdf.
        final File cached = new File(Environment.getExternalStorageDirectory(), "notice/" + Md5Tool.hashKey(url) + ".pdf");
        // the file is fetched from the stand-in into the cache and handed to X5's reader
        final ViewGroup fileView = viewer.findViewById(R.id.mSuperFileView);
        // The download runs in the background and the reader view is added once the file is ready;
        // no toast afterwards means no error path ran.
        await(() -> fileView.getChildCount() == 1);
        assertTrue(fileView.getChildAt(0) instanceof TbsReaderView);
        assertEquals(null, lastToast());
        // The cached bytes must equal the file the backend serves at that path.
        assertArrayEquals(backend.server().state().files.get("upload/notices/typhoon-plan.pdf"), Files.readAllBytes(cached.toPath()));
    }

    /**
     * Opens the viewer for a URL and returns where the file would be cached: the hashed name plus
     * "pdf" only for URLs ending in .pdf, otherwise an empty extension, so the name ends in a dot.
     */
    private static File openInViewer(String url) {
        Robolectric.buildActivity(TBSActivity.class, new Intent().putExtra("path", url).putExtra("title", "附件")).setup();
        return new File(Environment.getExternalStorageDirectory(), "notice/" + Md5Tool.hashKey(url) + "."
                + (url.endsWith(".pdf") ? "pdf" : ""));
    }

    @Test
    public void viewerCachesNoFailedDownloadAndSaysSo_aNameWithoutExtensionIsCached() throws Exception {
        String notices = backend.server().url() + "LocationService/upload/notices/";
        // A 404 must produce a toast and leave no cached file.
        File cached = openInViewer(notices + "gone.pdf"); // 404
        await(() -> "文件异常".equals(lastToast()));
        assertFalse(cached.exists());
        // Nothing listens on loopback port 1, so the connection fails and the viewer takes a
        // different path with its own toast.
        openInViewer("http://127.0.0.1:1/notice.pdf"); // nothing listens
        await(() -> "文件下载失败".equals(lastToast()));

        // This server promises 100000 bytes, sends 5000 and closes, so the download ends early;
        // the viewer must report a bad file and keep no cached copy.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cut.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 100000);
            ex.getResponseBody().write(new byte[5000]);
            ex.close(); // the connection drops partway
        });
        cut.start();
        try {
            // The expected toast equals the one from the 404 case, so the old toast is reset first
            // or the wait would pass at once.
            ShadowToast.reset();
            cached = openInViewer("http://127.0.0.1:" + cut.getAddress().getPort() + "/cut.pdf");
            await(() -> "文件异常".equals(lastToast()));
            assertFalse(cached.exists());
        } finally {
            cut.stop(0);
        }

        // A file name with no extension is still downloaded and cached byte for byte.
        byte[] plan = "台风防御预案".getBytes("UTF-8");
        backend.server().state().files.put("upload/notices/plan", plan);
        File plain = openInViewer(notices + "plan");
        await(() -> plain.length() == plan.length);
        assertArrayEquals(plan, Files.readAllBytes(plain.toPath()));
    }

    @Test
    public void emptyReplyIsRefusedThenTheReplyIsStored() throws Exception {
        NoticeListActivity screen = open(NoticeListActivity.PARAM_TYPE_NOTICE);
        // Position 0 is N3, the newest notice.
        row(screen, R.id.rv_list, 0).performClick();
        screen.findViewById(R.id.btn_reply).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NoticeReplyDialog);

        // An empty submit is refused with a toast and leaves the dialog open.
        dialog.findViewById(R.id.submit).performClick();
        assertEquals("请输入回复消息！", lastToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.content)).setText("收到，月底前去检测 & 登记");
        // The text contains an ampersand, and the stored reply must match it exactly.
        dialog.findViewById(R.id.submit).performClick();
        await(() -> !dialog.isShowing());
        assertEquals("回复成功", lastToast());
        // The reply is read under the state's lock; replies is a list of maps on the N3 record,
        // and the first entry is checked.
        synchronized (backend.server().state()) {
            Rec n3 = backend.server().state().notices.stream().filter(n -> n.s("noticeId").equals("N3")).findFirst().get();
            Map<?, ?> reply = (Map<?, ?>) ((List<?>) n3.get("replies")).get(0);
            assertEquals(USER, reply.get("userId"));
            assertEquals("收到，月底前去检测 & 登记", reply.get("content"));
        }
    }
}
