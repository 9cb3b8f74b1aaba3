/*
 * Checks the flip classroom's request layer, publish dialog, video download and player without
 * going through the home screen. startServer logs teacher1 in on StandInServer, stores the token
 * in HKEPEbookApp.token and plants a P1 maths book as DataLoader's opened book; stopServer clears
 * both globals. request() turns DataLoader's callback into a return value by idling the app until
 * taskFinished fires. player() builds a VideoPlayView over a data.json written into the video's
 * download folder, so the seek tests control every timed operation the player replays.
 */
package com.lorrazo.hkep.filpclassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.HKEPEbookApp;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.lorrazo.hkep.filpclassroom.data.VideoLoader;
import com.lorrazo.hkep.filpclassroom.play.PlayPageView;
import com.lorrazo.hkep.filpclassroom.play.VideoPlayView;
import com.lorrazo.hkep.server.StandInServer;
import com.model.DataLoader;
import com.model.Defines;
import com.model.TaskListener;
import com.model.TaskType;
import com.util.AppUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The rules the flip classroom's jobs rest on: what the request path hands its listeners (the
 * server's answer, its error message, the title check's 404, a failed connection), the publish
 * dialog's title check, a video download that resumes, and the player's seek and unreadable play
 * list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FlipServerRulesTest {

    StandInServer server;

    @Before
    public void startServer() throws Exception {
        AppRunner.freshProcess();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
        // The requests read this static token, and it is teacher1's login, whose videos the checks
        // below expect.
        HKEPEbookApp.token = server.login("teacher1");
        EBookBean book = new EBookBean();
        book.ebookcode = "MAT1A01";
        book.subjectcode = "MAT";
        book.ebookusedgradescode = "P1";
        // These codes match the server's maths videos, such as tch1mat01; the book is cleared
        // again in stopServer.
        DataLoader.getInstance().openedEbookBean = book;
    }

    @After
    public void stopServer() {
        AppUtil.SERVER_BASE = null;
        server.stop();
        DataLoader.getInstance().openedEbookBean = null;
        FlipRunner.reset();
    }

    /** Starts the request and returns what its listener gets. */
    static Object request(TaskType type, String call, HashMap<String, Object> params) {
        // Slot 0 holds the listener's data and slot 1 its TaskType. Slot 1 marks completion,
        // because the data itself may be null or an Error.
        final Object[] result = {null, null};
        DataLoader.getInstance().startTaskForResult(type, DataLoader.FLIP_VIDEO_URL + call, params, new TaskListener() {
            public void taskStarted(TaskType t) {
            }

            public void taskProgress(TaskType t, int progress, int max) {
            }

            // Only this callback records anything, so a cancelled task leaves slot 1 null and the
            // wait runs out.
            public void taskFinished(TaskType t, Object data) {
                result[0] = data;
                result[1] = t;
            }

            public void taskIsCanceled(TaskType t) {
            }
        });
        // Waits at most 20 s of wall time, idling 50 ms at a time.
        for (long end = System.currentTimeMillis() + 20000; result[1] == null && System.currentTimeMillis() < end; ) {
            AppRunner.idle(50);
        }
        // Also fails on a time-out, since slot 1 is then still null.
        assertEquals(type, result[1]);
        return result[0];
    }

    @Test
    public void listenersGetTheAnswerTheServersMessageOrTheTitleChecks404() {
        DataLoader loader = DataLoader.getInstance();
        // The finished list for teacher1; its first video is the one the server holds as theirs.
        JSONObject mine = (JSONObject) request(TaskType.FlipClassroom_VideoFinish_list, "finish_list", loader.getVideoListParams());
        assertEquals("tch1mat01", mine.optJSONArray("data").optJSONObject(0).optString("videoid"));

        // an error the server answers carries its message
        Object refused = request(TaskType.FlipClassroom_VideoDelete, "delete", loader.getVideoDeleteParams("pub0mat01"));
        // The server's refusal text depends on the app's language, so the expected message is
        // chosen the same way.
        boolean zh = Defines.isLanguageZh(HKEPEbookApp.HKEPEbookAppInstance);
        assertEquals(zh ? "不能刪除別人的影片" : "You can only delete your own videos", ((Error) refused).getMessage());
        // The refused delete leaves the other teacher's video on the server.
        assertTrue(server.getFlipVideoIds().contains("pub0mat01"));

        // the title check: a title in use answers the video, a free one "404"
        JSONObject taken = (JSONObject) request(TaskType.FlipClassroom_VideoGetvideobytitle, "getvideobytitle",
                loader.getVideoGetvideobytitleParams("Adding within 10"));
        assertEquals("tch1mat01", taken.optJSONObject("data").optString("videoid"));
        Object free = request(TaskType.FlipClassroom_VideoGetvideobytitle, "getvideobytitle", loader.getVideoGetvideobytitleParams("Counting on"));
        // A title nobody uses reaches the listener as an Error whose message is "404", not as
        // data.
        assertEquals("404", ((Error) free).getMessage());

        // no answer at all: the app's own message
        server.stop();
        // With the server stopped the connection fails, and the listener gets an Error carrying
        // the app's unknown_error string.
        Object failed = request(TaskType.FlipClassroom_VideoDefault_list, "default_list", loader.getVideoListParams());
        assertEquals(HKEPEbookApp.HKEPEbookAppInstance.getString(R.string.unknown_error), ((Error) failed).getMessage());
    }

    @Test
    public void thePublishDialogGoesOnOnlyWithAFreeTitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FilpClassRoomDialog dialog = new FilpClassRoomDialog(activity, FilpClassRoomDialog.dialogType1);
        // A value of -1 means onFinish was never called.
        final int[] step = {-1};
        dialog.setFinishListener(new FilpClassRoomDialog.FinishListener() {
            public void onFinish(int s) {
                step[0] = s;
            }
        });
        dialog.show();
        Dialog shown = ShadowDialog.getLatestDialog();
        ((EditText) shown.findViewById(R.id.tv_video_title)).setText("Adding within 10");
        ((EditText) shown.findViewById(R.id.tv_video_description)).setText("Again");
        // Next sends the title check; "Adding within 10" is in use, so a message dialog appears
        // instead of the listener being called.
        shown.findViewById(R.id.tv_next).performClick();
        Dialog message = waitForDialogAfter(shown);
        assertEquals(activity.getString(R.string.flipcr_create_exits),
                ((TextView) message.findViewById(R.id.textview_content)).getText().toString());
        // A taken title must not move the dialog on to a next step.
        assertEquals(-1, step[0]);

        ((EditText) shown.findViewById(R.id.tv_video_title)).setText("Counting on");
        shown.findViewById(R.id.tv_next).performClick();
        // The same 20 s wait, ending once onFinish sets a step.
        for (long end = System.currentTimeMillis() + 20000; step[0] == -1 && System.currentTimeMillis() < end; ) {
            AppRunner.idle(50);
        }
        // a teacher who is not a VIP publishes privately
        assertEquals(2, step[0]);
    }

    static Dialog waitForDialogAfter(Dialog before) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            AppRunner.idle(50);
            // the app's classroom log-in, retried without a chat server here, may show its loading dialog after it
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scans from newest to oldest and stops at before, so only dialogs shown after it
            // count. The first one with textview_content wins, which skips a loading dialog that
            // has no such view. If before is not in the list, every shown dialog is scanned.
            for (int i = shown.size() - 1; i >= 0 && shown.get(i) != before; i--) {
                if (shown.get(i).findViewById(R.id.textview_content) != null) return shown.get(i);
            }
        }
        // Reached only when 20 s pass with no message dialog after before.
        throw new AssertionError("no message dialog");
    }

    @Test
    public void aSeekReplaysWhatWasDrawnByThenAndPlayGoesOnInTime() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the page background: the open book's PDF
        File pdf = new File(activity.getCacheDir(), "Book.pdf");
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        doc.save(pdf);
        doc.close();
        // The single-page PDF is set as the open book's background before the player is made.
        DataLoader.getInstance().setFlipPath(pdf.getAbsolutePath());
        // a downloaded lesson: strokes A (1 s) and B (2 s), an undo (2.5 s), a second page (3 s)
        // with stroke C (3.5 s)
        String ops = "[{'pageid':0,'operation':5,'time':0},{'pageid':0,'operation':6,'time':0},"
                + stroke(0, 1000) + "," + stroke(0, 2000) + ",{'pageid':0,'operation':12,'time':2500},"
                + "{'pageid':1,'operation':5,'time':3000},{'pageid':1,'operation':6,'time':3000}," + stroke(1, 3500) + "]";
        // Single quotes keep the literal readable and are turned into double quotes here before
        // the JSON is written.
        VideoPlayView player = player(activity, "seek1", ops.replace('\'', '"'));

        // At 2000 ms both A (1000) and B (2000) are drawn, so an operation exactly at the seek
        // time counts.
        player.dragProgressPlay(2000);
        AppRunner.idle(100);
        assertEquals(1, pages(activity).size());
        assertEquals(2, pages(activity).get(0).getPaintList().length());
        // 2600 ms passes the undo at 2500, which takes B off and leaves one stroke.
        player.dragProgressPlay(2600);
        AppRunner.idle(100);
        assertEquals(1, pages(activity).get(0).getPaintList().length());
        // 3600 ms passes the new page at 3000 and C at 3500: two pages, the pager on item 1, and C
        // on that page.
        player.dragProgressPlay(3600);
        AppRunner.idle(100);
        assertEquals(2, pages(activity).size());
        assertEquals(1, FlipRunner.find(activity.getWindow().getDecorView(), ViewPager.class).get(0).getCurrentItem());
        assertEquals(1, pages(activity).get(1).getPaintList().length());

        // back to 1.2 s: only A; played from there, B comes 0.8 s later, not at once
        player.dragProgressPlay(1200);
        // Seeking back to 1200 ms drops the second page and leaves only A, since only operations
        // at or before 1200 are replayed.
        AppRunner.idle(100);
        assertEquals(1, pages(activity).size());
        assertEquals(1, pages(activity).get(0).getPaintList().length());
        player.setPlayLinstener(1);
        // Playing from 1200 ms, after 500 ms the clock is near 1700, short of B at 2000.
        AppRunner.idle(500);
        assertEquals(1, pages(activity).get(0).getPaintList().length());
        // 400 ms more brings it to about 2100, past B.
        AppRunner.idle(400);
        assertEquals(2, pages(activity).get(0).getPaintList().length());
    }

    @Test
    public void aLessonWhosePlayListCantBeReadPlaysNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The JSON is cut off, so it cannot be parsed; after play starts, no page is made.
        VideoPlayView player = player(activity, "broken1", "[{\"pageid\":0,\"operation\":5");
        player.setPlayLinstener(1);
        AppRunner.idle(500);
        assertEquals(0, pages(activity).size());
    }

    @Test
    public void aBrokenOffDownloadGoesOnFromWhereItStopped() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String vurl = server.getFlipVideo("pub0mat01").get("vurl").getAsString();
        // The whole zip as the server holds it, kept to compare with the downloaded file.
        byte[] zip = server.getUploadedFile(vurl);
        // an earlier try stopped half way
        FileOutputStream out = new FileOutputStream(new File(CacheHandler.getInstance().getVideoDownloadDirs(activity), "pub0mat01.hkeptemp"));
        // Writes a half-sized .hkeptemp file under the video's id, as if an earlier download had
        // stopped there; a 1000-byte zip, for example, leaves 500 bytes.
        out.write(zip, 0, zip.length / 2);
        out.close();
        final int[] firstReported = {-1};
        final boolean[] done = {false};
        VideoLoader.getInstance().startDownLoad(new VideoLoader.VLTaskListener() {
            public void taskLoadStarted(String url, String videoId, String updateTime) {
            }

            public void taskLoading(String url, String videoId, String updateTime, int raw, int total, long chunk, String progress) {
                // raw minus the first chunk is the byte count held before that chunk, recorded
                // only once. With the half file in place it must be zip.length / 2, not 0.
                if (firstReported[0] < 0) firstReported[0] = raw - (int) chunk;
            }

            public void taskLoadFinished(String url, String videoId, String updateTime, Object obj) {
                done[0] = true;
            }

            public void taskLoadCanceled(String url, String videoId, String updateTime) {
            }

            public void taskLoadError(String url, String videoId, String updateTime, String errorInfo) {
                // done is set on both finish and error so the wait ends either way; the byte
                // comparison below then catches a failed download.
                done[0] = true;
            }
        }, vurl, "pub0mat01", "2024-09-02 09:00:00");
        for (long end = System.currentTimeMillis() + 20000; !done[0] && System.currentTimeMillis() < end; ) {
            AppRunner.idle(50);
        }
        assertEquals(zip.length / 2, firstReported[0]);
        File whole = new File(CacheHandler.getInstance().getVideoDownloadDirs(activity), "pub0mat01.zip");
        // The finished .zip must match the server's bytes exactly, so the kept half was joined to
        // the rest in order.
        assertTrue(Arrays.equals(zip, Files.readAllBytes(whole.toPath())));
    }

    static String stroke(int page, int time) {
        // A three-point stroke on the given page at the given time; the rest of its data is fixed.
        return "{'pageid':" + page + ",'operation':2,'time':" + time + ",'data':{'lineType':0,'lineWidth':3,'strokeColor':-65536,"
                + "'isEraser':false,'points':[{'x':40,'y':40,'t':0},{'x':90,'y':60,'t':0},{'x':140,'y':40,'t':0}]}}";
    }

    /** The player of a downloaded lesson whose data.json holds ops. */
    static VideoPlayView player(Activity activity, String videoId, String ops) throws Exception {
        File dir = CacheHandler.getInstance().getDownloadVideo(activity, videoId);
        // The file goes into the video's download folder before the view is made and given the id.
        FileOutputStream out = new FileOutputStream(new File(dir, "data.json"));
        out.write(ops.getBytes("UTF-8"));
        out.close();
        VideoPlayView player = new VideoPlayView(activity);
        // The player is laid out at 966x690 px as the activity's only content.
        activity.setContentView(player, new ViewGroup.LayoutParams(966, 690));
        // The org.json parser accepts the single quotes here; img is left empty.
        player.setData(new JSONObject("{'videoid':'" + videoId + "','img':''}"));
        return player;
    }

    static List<PlayPageView> pages(Activity activity) {
        // Every PlayPageView under the window, in view order.
        return FlipRunner.find(activity.getWindow().getDecorView(), PlayPageView.class);
    }
}
