/*
 * Checks three flip-classroom rules inside Robolectric on a landscape 1280×800 dp screen: the
 * recorder's undo and redo history, the merging of .amr voice segments in a draft folder, and the
 * split of saved drafts by member. The recorder test draws on a one-page PDF written with PDFBox
 * and reads the op list back through FlipRecordTest.codes. The draft test logs in against a
 * StandInServer and reads the stored map back through VideoDraftMsgHandler. FlipRunner.reset runs
 * after every test to put the shared singletons back.
 */
package com.lorrazo.hkep.filpclassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galmevia.view.FlipClassroomNote;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoDraftMsgHandler;
import com.lorrazo.hkep.filpclassroom.data.VideoRecordManager;
import com.lorrazo.hkep.server.StandInServer;
import com.model.DataLoader;
import com.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Scanner;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the flip-classroom jobs rest on: op records and their inverses, audio merging, drafts per member. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FlipRulesTest {

    /**
     * Runs whether the test passed or failed, so the next test never meets this test's message-bus
     * listeners or loader.
     */
    @After
    public void reset() {
        FlipRunner.reset();
    }

    /** A recorder over a one-page book, started as Android would start the activity. */
    private static FlipClassroomRecordVideoActivity recorder() throws Exception {
        // The book is saved and registered as the flip path before launch creates the activity;
        // the order matters.
        File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Book.pdf");
        PDDocument pdf = new PDDocument();
        pdf.addPage(new PDPage());
        pdf.save(book);
        pdf.close();
        DataLoader.getInstance().setFlipPath(book.getAbsolutePath());
        return (FlipClassroomRecordVideoActivity) AppRunner.launch(FlipClassroomRecordVideoActivity.class, null);
    }

    @Test
    public void undoAppendsTheInverseRecordAndRedoTheRecordAgain() throws Exception {
        FlipClassroomRecordVideoActivity rec = recorder();
        // The first page view in the recorder's window; the gestures below hit it at raw pixel
        // coordinates.
        RecordVideoPageView page = FlipRunner.find(rec.getWindow().getDecorView(), RecordVideoPageView.class).get(0);
        // A tool is chosen by clicking its button before its gesture, so the drag below draws a
        // stroke and the later tap places a text note.
        rec.findViewById(R.id.group_left_pen).performClick();
        FlipRunner.stroke(page, 100, 100, 300, 200);
        rec.findViewById(R.id.group_left_text).performClick();
        FlipRunner.tap(page, 500, 300);
        // Removing the note again is a second note action, so the history holds one add and one
        // delete.
        FlipRunner.find(page, FlipClassroomNote.class).get(0).findViewById(R.id.view_x).performClick();
        // A 40×40 red JPEG is written into the recorder's own folder and handed to
        // VideoRecordManager as message 3; the 50 ms idle lets that message be handled.
        File shot = new File(rec.getPathDir(), "1.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(shot));
        VideoRecordManager.getInstance().sendMessage(3, true, shot.getAbsolutePath());
        AppRunner.idle(50);
        // The four actions follow the two records the list starts with, in the order they were
        // done.
        assertEquals("[5, 6, 2:0, 13, 15, 3]", FlipRecordTest.codes(rec.mRecordVideoPageViewGroup.getDataList()).toString());

        // Nothing is removed on undo: each undo appends the inverse of the newest action not yet
        // undone. The inverses therefore come newest first (3→11, 15→13, 13→15, 2:0→12), giving
        // ten records.
        for (int i = 0; i < 4; i++) {
            rec.findViewById(R.id.group_top_previous).performClick();
            AppRunner.idle(20);
        }
        // image removed, deleted note back, added note removed, stroke taken back
        assertEquals("[5, 6, 2:0, 13, 15, 3, 11, 13, 15, 12]", FlipRecordTest.codes(rec.mRecordVideoPageViewGroup.getDataList()).toString());
        assertEquals(0, page.getImageCount());
        assertEquals(0, FlipRunner.find(page, EditText.class).size());
        // After the fourth undo nothing is left to undo, so the previous button is disabled.
        assertFalse(rec.findViewById(R.id.group_top_previous).isEnabled());

        // Redo appends each undone action's record again, oldest first, so positions 10 to 13
        // repeat 2:0, 13, 15, 3.
        for (int i = 0; i < 4; i++) {
            rec.findViewById(R.id.group_top_next).performClick();
            AppRunner.idle(20);
        }
        assertEquals("[5, 6, 2:0, 13, 15, 3, 11, 13, 15, 12, 2:0, 13, 15, 3]", FlipRecordTest.codes(rec.mRecordVideoPageViewGroup.getDataList()).toString());
        assertEquals(1, page.getImageCount());
        // a redone stroke is replayed at once: its points carry no pen time
        JSONObject redone = rec.mRecordVideoPageViewGroup.getDataList().getJSONObject(10);
        assertEquals(0, redone.getJSONObject("data").getJSONArray("points").getJSONObject(1).getInt("t"));

        // One undo leaves a single action to redo, so next is enabled until the new stroke below
        // clears it.
        rec.findViewById(R.id.group_top_previous).performClick();
        AppRunner.idle(20);
        assertTrue(rec.findViewById(R.id.group_top_next).isEnabled());
        rec.findViewById(R.id.group_left_pen).performClick();
        FlipRunner.stroke(page, 100, 300, 300, 400);
        // a new action drops what was left to redo
        assertFalse(rec.findViewById(R.id.group_top_next).isEnabled());
    }

    /**
     * Writes the #!AMR header line and the given text as the frames, so the merged result can be
     * compared as one string.
     */
    private static File segment(File dir, String name, String frames) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(("#!AMR\n" + frames).getBytes("UTF-8"));
        out.close();
        return file;
    }

    @Test
    public void audioSegmentsMergeAfterTheEarlierRecordingInStartOrder() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "draft");
        dir.mkdirs();
        VideoRecordView recorder = new VideoRecordView(RuntimeEnvironment.getApplication());
        // The recorder merges the segments found in this folder.
        recorder.setTargetDir(dir.getAbsolutePath());
        // nothing recorded: no audio, so publishing is refused
        assertFalse(recorder.mergeAmrList());

        // The names are start times, written out of order. The merge sorts them numerically after
        // 0.amr, the earlier recording, and keeps the header once, giving A, B, C, D.
        segment(dir, "1700000003000.amr", "C");
        segment(dir, "1700000002000.amr", "B");
        segment(dir, "0.amr", "A");
        segment(dir, "1700000010000.amr", "D");
        recorder.setRecordTime(4000);
        assertTrue(recorder.mergeAmrList());
        assertEquals("#!AMR\nABCD", new Scanner(new File(dir, "0.amr")).useDelimiter("\\Z").next());
        // Only the merged 0.amr is left; the segment files are removed.
        assertEquals(1, dir.list().length);

        // a single segment becomes 0.amr, whatever digit its start time ends in
        segment(dir, "0.amr", "A").delete();
        segment(dir, "1700000020000.amr", "E");
        assertTrue(recorder.mergeAmrList());
        assertEquals("#!AMR\nE", new Scanner(new File(dir, "0.amr")).useDelimiter("\\Z").next());
    }

    @Test
    public void eachMemberSeesOnlyTheirOwnDrafts() throws Exception {
        // Started before login, and stopped in finally with the base URL cleared, so a failure
        // cannot leave later tests pointing at this server.
        StandInServer server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
        try {
            FlipRunner.openFirstBook("teacher1", "teacher1pw");
            // Keyed by member id, then by video id, with the record as a JSON string; Teacher1 is
            // the member who is logged in.
            HashMap<String, HashMap<String, String>> all = new HashMap<String, HashMap<String, String>>();
            all.put("Teacher1", draft("t1", "Mine"));
            all.put("Teacher2", draft("t2", "Theirs"));
            VideoDraftMsgHandler.getInstance().saveAllUserDraftMap(RuntimeEnvironment.getApplication(), all);

            FlipClassroomHomepageActivity home = FlipRunner.home();
            home.findViewById(R.id.group_tab_mine).performClick();
            FlipRunner.settle();
            GridView drafts = (GridView) home.findViewById(R.id.group_flipclassroom_mine_drafts_gridview);
            // Two drafts are saved, but only the logged-in member's is listed.
            assertEquals(1, drafts.getAdapter().getCount());
            assertEquals("Mine", ((TextView) drafts.getChildAt(0).findViewById(R.id.textview_video_name)).getText().toString());

            // deleting one's own draft keeps the other member's
            home.findViewById(R.id.textview_tabbar_select).performClick();
            drafts.getChildAt(0).findViewById(R.id.imageview_videocover).performClick();
            home.findViewById(R.id.view_top_delete).performClick();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.textview_delete_default).performClick();
            FlipRunner.settle();
            HashMap<String, HashMap<String, String>> after = VideoDraftMsgHandler.getInstance().getVideoDraftMsgMap(home);
            // Teacher1's entry stays as an empty map; isEmpty would throw if the entry were gone.
            assertTrue(after.get("Teacher1").isEmpty());
            assertEquals("Theirs", new JSONObject(after.get("Teacher2").get("t2")).getString("title"));
        } finally {
            AppUtil.SERVER_BASE = null;
            server.stop();
        }
    }

    /**
     * Builds one member's draft map: a single entry from videoId to a JSON record string whose
     * title is the name the grid shows.
     */
    private static HashMap<String, String> draft(String videoId, String title) throws Exception {
        JSONObject record = new JSONObject();
        record.put("videoid", videoId);
        record.put("title", title);
        record.put("type", "1");
        record.put("status", "2");
        record.put("localType", 0);
        HashMap<String, String> drafts = new HashMap<String, String>();
        drafts.put(videoId, record.toString());
        return drafts;
    }
}
