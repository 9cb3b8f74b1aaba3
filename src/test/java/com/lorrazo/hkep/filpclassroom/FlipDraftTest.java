/*
 * Robolectric tests of flip classroom drafts: a short recording is saved as a draft and then
 * checked on disk, in the per-user draft index and as a tile in the home grid. The saved draft is
 * also reopened for replay, deleted and duplicated in select mode, and a web link is added as a
 * draft. Each test starts a fresh process and a StandInServer, whose base URL goes into the static
 * AppUtil.SERVER_BASE before any screen opens. Teardown clears that static, stops the server and
 * resets FlipRunner, so no state carries into the next test. recordDraft, drafts and index are the
 * shared steps and lookups the tests build on.
 */
package com.lorrazo.hkep.filpclassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lorrarix.CacheHandler;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.VideoDraftMsgHandler;
import com.lorrazo.hkep.server.StandInServer;
import com.util.AppUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Every test runs on a 1280dp by 800dp landscape screen, and the touch coordinates given to stroke
 * and tap are for that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FlipDraftTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // The process is reset before the server starts, so every test begins with an empty app
        // state.
        AppRunner.freshProcess();
        server = StandInServer.start();
        // The base URL is known only once the server is running, so it is set here, before
        // FlipRunner logs in.
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        // The static is cleared before the server stops, so no later code can reach a closed
        // server through it.
        AppUtil.SERVER_BASE = null;
        server.stop();
        FlipRunner.reset();
    }

    /** Records a stroke and a note, saves the draft and comes back to the home screen. */
    static String recordDraft(FlipClassroomHomepageActivity home) {
        // Draws one pen stroke, then with the text tool taps (500, 300) to create a note and types
        // "Hi". The short idle lets the text change reach the operation log before the screen is
        // left.
        FlipClassroomRecordVideoActivity rec = FlipRunner.newRecording(home);
        RecordVideoPageView page = FlipRunner.find(rec.getWindow().getDecorView(), RecordVideoPageView.class).get(0);
        rec.findViewById(R.id.group_left_pen).performClick();
        FlipRunner.stroke(page, 100, 100, 300, 200);
        rec.findViewById(R.id.group_left_text).performClick();
        FlipRunner.tap(page, 500, 300);
        FlipRunner.find(page, EditText.class).get(0).setText("Hi");
        AppRunner.idle(50);
        // The id is read while the recorder is still open, because the activity is finishing once
        // the draft is saved.
        String videoId = rec.getVideoId();
        rec.findViewById(R.id.group_top_back).performClick();
        // Back opens a popup, and its save-as-draft item writes the draft and finishes the
        // recorder; the idle gives the save time to complete before isFinishing is checked.
        FlipRunner.popup().findViewById(R.id.tv_saveAsDraft).performClick();
        AppRunner.idle(100);
        assertTrue(rec.isFinishing());
        FlipRunner.back(rec, home);
        return videoId;
    }

    static GridView drafts(FlipClassroomHomepageActivity home) {
        return (GridView) home.findViewById(R.id.group_flipclassroom_mine_drafts_gridview);
    }

    static HashMap<String, String> index(FlipClassroomHomepageActivity home) {
        // The outer key is the user name as written here, "Teacher1". The inner map goes from
        // video id to the draft's JSON record as a string.
        return VideoDraftMsgHandler.getInstance().getVideoDraftMsgMap(home).get("Teacher1");
    }

    @Test
    public void savedDraftShowsInTheMineTab() throws Exception {
        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomHomepageActivity home = FlipRunner.home();
        String videoId = recordDraft(home);

        // A saved draft is a folder with a non-empty data.json and a cover image. The index
        // record's "img" is the cover's absolute path, and its title ends in " Draft#". The grid
        // has exactly one tile, whose name label shows that same title.
        File dir = CacheHandler.getInstance().getVideoNewDraftDirs(home, videoId);
        assertTrue(new File(dir, "data.json").length() > 0);
        assertTrue(new File(dir, "coverImage.jpg").length() > 0);
        JSONObject record = new JSONObject(index(home).get(videoId));
        assertEquals(new File(dir, "coverImage.jpg").getAbsolutePath(), record.getString("img"));
        assertTrue(record.getString("title").endsWith(" Draft#"));
        assertEquals(1, drafts(home).getAdapter().getCount());
        TextView name = (TextView) drafts(home).getChildAt(0).findViewById(R.id.textview_video_name);
        assertEquals(record.getString("title"), name.getText().toString());
    }

    @Test
    public void editingADraftReplaysItsRecords() throws Exception {
        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomHomepageActivity home = FlipRunner.home();
        String videoId = recordDraft(home);

        // Tapping the cover of the only tile opens the recorder in edit mode, with the "editDraft"
        // extra and the draft's own video id.
        drafts(home).getChildAt(0).findViewById(R.id.imageview_videocover).performClick();
        FlipClassroomRecordVideoActivity rec = (FlipClassroomRecordVideoActivity) AppRunner.follow(home, 1500);
        assertTrue(rec.getIntent().getBooleanExtra("editDraft", false));
        assertEquals(videoId, rec.getVideoId());
        RecordVideoPageView page = FlipRunner.find(rec.getWindow().getDecorView(), RecordVideoPageView.class).get(0);
        // Replay restores the single pen path and the note's text "Hi" from the draft's records.
        assertEquals(1, page.getFlipNewPainterView().getPathList().size());
        assertEquals("Hi", FlipRunner.find(page, EditText.class).get(0).getText().toString());
    }

    @Test
    public void deletesASelectedDraft() throws Exception {
        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomHomepageActivity home = FlipRunner.home();
        String videoId = recordDraft(home);
        File dir = CacheHandler.getInstance().getVideoNewDraftDirs(home, videoId);

        // Select mode has to be on first, so that tapping the cover selects the tile rather than
        // opening it.
        home.findViewById(R.id.textview_tabbar_select).performClick();
        drafts(home).getChildAt(0).findViewById(R.id.imageview_videocover).performClick();
        home.findViewById(R.id.view_top_delete).performClick();
        // The delete confirmation is the latest dialog, and settle lets the removal run.
        // Afterwards the folder, the index key and the grid tile are all gone.
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_delete_default).performClick();
        FlipRunner.settle();

        assertFalse(dir.exists());
        assertFalse(index(home).containsKey(videoId));
        assertEquals(0, drafts(home).getAdapter().getCount());
    }

    @Test
    public void duplicatesASelectedDraft() throws Exception {
        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomHomepageActivity home = FlipRunner.home();
        String videoId = recordDraft(home);

        home.findViewById(R.id.textview_tabbar_select).performClick();
        drafts(home).getChildAt(0).findViewById(R.id.imageview_videocover).performClick();
        // Duplicate plus confirm adds a second index entry and a second tile.
        home.findViewById(R.id.view_top_duplicate).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm_duplicate).performClick();
        FlipRunner.settle();

        assertEquals(2, index(home).size());
        assertEquals(2, drafts(home).getAdapter().getCount());
        // The copy is the one key that differs from the original id. Its title is the original
        // title followed by the flipcr_copy_title string, and it has its own non-empty data.json.
        for (String id : index(home).keySet()) {
            if (!id.equals(videoId)) {
                JSONObject copy = new JSONObject(index(home).get(id));
                String title = new JSONObject(index(home).get(videoId)).getString("title");
                assertEquals(title + home.getString(R.string.flipcr_copy_title), copy.getString("title"));
                File copyDir = CacheHandler.getInstance().getVideoNewDraftDirs(home, id);
                assertTrue(new File(copyDir, "data.json").length() > 0);
            }
        }
    }

    /** Add → a video from a website: the link is kept as a draft and the share picker opens. */
    @Test
    public void addsAWebLinkDraft() throws Exception {
        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomHomepageActivity home = FlipRunner.home();
        // The add button is checked on the mine tab, so the test switches there first.
        home.findViewById(R.id.group_tab_mine).performClick();
        AppRunner.idle(300);
        home.findViewById(R.id.view_top_addmovie).performClick();
        // The add dialog offers a website source. Choosing it opens a second dialog, which becomes
        // the latest one and holds the title, description and link fields.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_vedio_from_website).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.tv_video_title)).setText("Rainbows");
        ((EditText) dialog.findViewById(R.id.tv_video_description)).setText("How a rainbow forms");
        ((EditText) dialog.findViewById(R.id.tv_video_link)).setText("https://media.publisher.example/rainbow.html");
        // the title check answers "404": no video has this title yet
        dialog.findViewById(R.id.tv_next).performClick();
        FlipRunner.settle();

        // A link draft is stored with type "2". Its "vurl" is the link as typed and its title is
        // as typed.
        assertEquals(1, index(home).size());
        JSONObject link = new JSONObject(index(home).values().iterator().next());
        assertEquals("2", link.getString("type"));
        assertEquals("https://media.publisher.example/rainbow.html", link.getString("vurl"));
        assertEquals("Rainbows", link.getString("title"));
        // Next also starts FlipShareActivity for a result, with CreateVideoMember set to true and
        // the new record's videoid passed along.
        Intent share = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(FlipShareActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getBooleanExtra("CreateVideoMember", false));
        assertEquals(link.getString("videoid"), share.getStringExtra("videoid"));
    }
}
