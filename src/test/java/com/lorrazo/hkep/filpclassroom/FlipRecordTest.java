/*
 * Robolectric tests of the lesson recorder. Tool use is written as operations that end up in the
 * draft folder's data.json on save, and the codes helper condenses them to one string each so that
 * whole sequences can be compared. The tests cover drawing, erasing, notes, undo and redo,
 * backgrounds and pages; album and camera pictures as stickers with their toolbar; the open book's
 * page thumbnails; and voice segments merged against the recording clock. The gallery is a
 * GalleryProvider registered under the MediaStore authority.
 */
package com.lorrazo.hkep.filpclassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.GridView;

import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.filpclassroom.data.OperationHandler;
import com.lorrazo.hkep.server.StandInServer;
import com.model.DataLoader;
import com.util.AppUtil;

import com.priledor.TabBarView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FlipRecordTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        AppRunner.freshProcess();
        server = StandInServer.start();
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppUtil.SERVER_BASE = null;
        server.stop();
        FlipRunner.reset();
    }

    /** Draws with each pen shape, erases, clears, writes a note, undoes and redoes, changes the background and pages. */
    @Test
    public void recordsALessonOnThePagesOfTheOpenBook() throws Exception {
        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomRecordVideoActivity rec = FlipRunner.newRecording(FlipRunner.home());
        RecordVideoPageView page = FlipRunner.find(rec.getWindow().getDecorView(), RecordVideoPageView.class).get(0);

        rec.findViewById(R.id.group_left_pen).performClick();
        AppRunner.idle(50);
        FlipRunner.stroke(page, 100, 100, 300, 200);
        // Shape items 1 to 3 are picked in turn, each followed by a horizontal stroke at y = 250,
        // 300 and 350. With the first pen stroke these log lineTypes 0, 1, 2 and 6.
        for (int shape = 1; shape <= 3; shape++) {
            GridView shapes = (GridView) FlipRunner.popup().findViewById(R.id.gridview_shape);
            shapes.performItemClick(null, shape, shape);
            AppRunner.idle(50);
            FlipRunner.stroke(page, 100, 200 + shape * 50, 400, 200 + shape * 50);
        }
        // Previous logs an undo, code 12. Next re-emits the last stroke as 2:6 rather than a
        // separate redo code.
        rec.findViewById(R.id.group_top_previous).performClick();
        AppRunner.idle(50);
        rec.findViewById(R.id.group_top_next).performClick();
        AppRunner.idle(50);

        rec.findViewById(R.id.group_left_eraser).performClick();
        AppRunner.idle(50);
        // An eraser stroke logs 2e, and the rubber popup's clear item logs 16.
        FlipRunner.stroke(page, 100, 100, 300, 200);
        FlipRunner.popup().findViewById(R.id.group_rubber_clear).performClick();
        AppRunner.idle(50);

        rec.findViewById(R.id.group_left_text).performClick();
        AppRunner.idle(50);
        // With the text tool, a tap at (500, 300) creates exactly one EditText and logs 13. Typing
        // into it logs 14, which carries the textContent.
        FlipRunner.tap(page, 500, 300);
        List<EditText> notes = FlipRunner.find(page, EditText.class);
        assertEquals(1, notes.size());
        notes.get(0).setText("Hello");
        AppRunner.idle(50);

        rec.findViewById(R.id.group_top_bg).performClick();
        ((GridView) FlipRunner.popup().findViewById(R.id.gv_select_bg)).performItemClick(null, 2, 2);
        AppRunner.idle(50);

        // Next page logs 5 and 6 for page 1. The tap on it uses the still-selected text tool,
        // which logs 13; going back logs 6 with pageid 0.
        rec.findViewById(R.id.view_page_next).performClick();
        AppRunner.idle(50);
        // the new page takes the selected tool
        FlipRunner.tap(rec.mRecordVideoPageViewGroup.mPageViewList.get(1), 200, 200);
        rec.findViewById(R.id.view_page_back).performClick();
        AppRunner.idle(50);

        // The draft folder is read while the recorder is open, because data.json is written there
        // on save.
        String dir = rec.getPathDir();
        rec.findViewById(R.id.group_top_back).performClick();
        FlipRunner.popup().findViewById(R.id.tv_saveAsDraft).performClick();
        AppRunner.idle(300);
        assertTrue(rec.isFinishing());

        // The \Z delimiter makes Scanner return the whole file as one token.
        JSONArray ops = new JSONArray(new Scanner(new File(dir, "data.json")).useDelimiter("\\Z").next());
        // pages 0 created and shown; pen, line, dashed, arrow; undo and redo of the arrow; eraser;
        // clear; a note and its text; background 2; page 1 added and a note on it; back to page 0
        assertEquals("[5, 6, 2:0, 2:1, 2:2, 2:6, 12, 2:6, 2e, 16, 13, 14, 7, 5, 6, 13, 6]", codes(ops).toString());
        // Indexes count from 0: 11 is the text op, 12 the background, 14 the page 1 marker and 16
        // the return to page 0.
        assertEquals("Hello", ops.getJSONObject(11).getJSONObject("data").getString("textContent"));
        assertEquals(2, ops.getJSONObject(12).getInt("backgroundType"));
        assertEquals(1, ops.getJSONObject(14).getInt("pageid"));
        assertEquals(0, ops.getJSONObject(16).getInt("pageid"));
        // as the player reads them: page markers carry no shape id, shapes no page id
        assertFalse(ops.getJSONObject(14).has("shapeid"));
        assertFalse(ops.getJSONObject(2).has("pageid"));
        // The first pen stroke, from (100, 100) to (300, 200), is stored with six points.
        assertEquals(6, ops.getJSONObject(2).getJSONObject("data").getJSONArray("points").length());
    }

    /** Operation codes, strokes with their line type ("2:1") or as eraser ("2e"). */
    static List<String> codes(JSONArray ops) throws Exception {
        // Codes are the operation number as text. Strokes (operation 2) add "e" when data.isEraser
        // is true, so {"operation":2,"data":{"lineType":1}} gives "2:1". A missing isEraser counts
        // as false, and then lineType must be present or getInt throws.
        List<String> seen = new ArrayList<String>();
        for (int i = 0; i < ops.length(); i++) {
            JSONObject op = ops.getJSONObject(i);
            String code = "" + op.getInt("operation");
            if (op.getInt("operation") == 2) {
                JSONObject data = op.getJSONObject("data");
                code += data.optBoolean("isEraser") ? "e" : ":" + data.getInt("lineType");
            }
            seen.add(code);
        }
        return seen;
    }

    /** Pictures from the album and the camera become stickers; the sticker toolbar rotates, fits, duplicates, locks and deletes. */
    @Test
    public void addsPicturesFromTheAlbumAndTheCameraAsStickers() throws Exception {
        // The picture is written and added to GalleryProvider.PICTURES before the provider is set
        // up, so the album query finds it.
        File pic = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/pic1.jpg");
        writeJpeg(new FileOutputStream(mkdirs(pic)), Color.RED);
        GalleryProvider.PICTURES.add(pic.getAbsolutePath());
        Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);

        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomRecordVideoActivity rec = FlipRunner.newRecording(FlipRunner.home());
        RecordVideoPageView page = FlipRunner.find(rec.getWindow().getDecorView(), RecordVideoPageView.class).get(0);

        rec.findViewById(R.id.group_top_photo).performClick();
        AppRunner.idle(300);
        View popup = FlipRunner.popup();
        ((ListView) popup.findViewById(R.id.lv_photos)).performItemClick(null, 0, 0);
        GridView photos = (GridView) popup.findViewById(R.id.gv_photos);
        photos.getAdapter().getView(0, null, photos).findViewById(R.id.iv_photo_gv).performClick();
        AppRunner.idle(100);
        assertEquals(1, page.getImageCount());

        rec.findViewById(R.id.group_top_photo).performClick();
        ((TabBarView) FlipRunner.popup().findViewById(R.id.tabview_photos)).getItem(0).performClick();
        AppRunner.idle(50);
        // Camera is tab 0. It starts ACTION_IMAGE_CAPTURE for a result, with an output uri under
        // the app's file provider authority.
        Intent capture = shadowOf(rec).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lorrazo.hkep.fileprovider", out.getAuthority());
        // the camera app writes the file the provider's uri names
        File shot = new File(rec.getExternalFilesDir(null), out.getPath().substring("/external_files/".length()));
        writeJpeg(new FileOutputStream(shot), Color.BLUE);
        shadowOf(rec).receiveResult(capture, Activity.RESULT_OK, null);
        AppRunner.idle(100);
        assertEquals(2, page.getImageCount());

        // A tap at (504, 360) selects the sticker there and shows its toolbar. The drag that
        // follows logs 4.
        FlipRunner.tap(page, 504, 360);
        View toolbar = FlipRunner.find(page, FlipImageToolbarView.class).get(0);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        FlipRunner.stroke(page, 504, 360, 554, 380);
        toolbar.findViewById(R.id.group_rotate_90).performClick();
        toolbar.findViewById(R.id.group_full_width).performClick();
        toolbar.findViewById(R.id.group_lock).performClick();
        // Rotate and full width each log 4. After lock, this drag logs nothing; duplicate logs 3
        // and delete logs 11.
        FlipRunner.stroke(page, 554, 380, 604, 400);
        toolbar.findViewById(R.id.group_duplicate).performClick();
        AppRunner.idle(50);
        assertEquals(3, page.getImageCount());
        toolbar.findViewById(R.id.group_delete).performClick();
        AppRunner.idle(50);
        assertEquals(2, page.getImageCount());
        // both pictures added, then moved, rotated, fitted to the width, locked (not moved),
        // duplicated and deleted
        assertEquals("[5, 6, 3, 3, 4, 4, 4, 3, 11]", codes(rec.mRecordVideoPageViewGroup.getDataList()).toString());
    }

    /** Pages: the open book's thumbnails; each tap adds that page's picture; a book without thumbnails says so. */
    @Test
    public void addsPagesOfTheOpenBookFromThePagesPopup() throws Exception {
        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomHomepageActivity home = FlipRunner.home();
        FlipClassroomRecordVideoActivity rec = FlipRunner.newRecording(home);
        RecordVideoPageView page = FlipRunner.find(rec.getWindow().getDecorView(), RecordVideoPageView.class).get(0);
        String dir = rec.getPathDir();

        // The popup is opened again each round. Round i checks that there is more than one
        // thumbnail and that thumbnail i has a drawable, then taps it, adding one picture per
        // round.
        for (int i = 0; i < 2; i++) {
            rec.findViewById(R.id.group_top_image).performClick();
            AppRunner.idle(300);
            GridView pages = (GridView) FlipRunner.popup().findViewById(R.id.gv_direct);
            assertTrue(pages.getChildCount() > 1);
            assertTrue(((ImageView) pages.getChildAt(i).findViewById(R.id.iv_photo_gv)).getDrawable() != null);
            pages.performItemClick(pages.getChildAt(i), i, i);
            AppRunner.idle(100);
        }
        assertEquals(2, page.getImageCount());
        rec.findViewById(R.id.group_top_back).performClick();
        FlipRunner.popup().findViewById(R.id.tv_saveAsDraft).performClick();
        AppRunner.idle(300);
        JSONArray ops = new JSONArray(new Scanner(new File(dir, "data.json")).useDelimiter("\\Z").next());
        assertEquals("[5, 6, 3, 3]", codes(ops).toString());
        // Each picture op's data.path, plus ".jpg", names a file that exists in the draft folder.
        for (int i = 2; i < 4; i++) {
            assertTrue(new File(dir, ops.getJSONObject(i).getJSONObject("data").getString("path") + ".jpg").exists());
        }

        // Renaming the current book's thumbnails folder leaves the book without thumbnails. A new
        // recording's pages button then shows the flipcr_video_no_direct dialog instead of the
        // grid.
        File thumbnails = new File(DataLoader.getInstance().getCurrentEbookAbsPath(), "thumbnails");
        assertTrue(thumbnails.renameTo(new File(thumbnails.getParent(), "thumbnails.old")));
        rec = FlipRunner.newRecording(FlipRunner.back(rec, home));
        rec.findViewById(R.id.group_top_image).performClick();
        AppRunner.idle(100);
        assertEquals(rec.getString(R.string.flipcr_video_no_direct), AppRunner.dialogText());
    }

    /** The voice is recorded while the clock runs; on save its segments are merged into 0.amr. */
    @Test
    public void recordsTheVoiceAgainstTheClock() throws Exception {
        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomRecordVideoActivity rec = FlipRunner.newRecording(FlipRunner.home());
        RecordVideoPageView page = FlipRunner.find(rec.getWindow().getDecorView(), RecordVideoPageView.class).get(0);
        TextView clock = (TextView) rec.findViewById(R.id.textview_time);
        String dir = rec.getPathDir();

        // Taken before recording starts, so it is no later than the time the recorder names its
        // first segment by.
        long start = System.currentTimeMillis();
        rec.findViewById(R.id.group_top_rec).performClick();
        // Waits up to 300 rounds of 50 ms until the clock reads 00:01, so the stroke falls after
        // one second of recording.
        for (int i = 0; i < 300 && !"00:01".equals(clock.getText().toString()); i++) {
            AppRunner.idle(50);
        }
        assertEquals("00:01", clock.getText().toString());
        rec.findViewById(R.id.group_left_pen).performClick();
        FlipRunner.stroke(page, 100, 100, 300, 200);
        // duplicating the page mid-recording adds a copy after it and shows it
        rec.findViewById(R.id.group_top_duplicate).performClick();
        AppRunner.idle(50);
        // The copy is added after page 0 and becomes the current page, index 1.
        assertEquals(2, rec.mRecordVideoPageViewGroup.getPageViewListSize());
        assertEquals(1, rec.mRecordVideoPageViewGroup.getCurrentPage());
        rec.findViewById(R.id.group_top_rec).performClick();
        AppRunner.idle(50);
        // The second rec click pauses, and this reads the recording time reached at the pause.
        long paused = OperationHandler.getInstance().getTime();
        // the segments the recorder wrote (Robolectric's MediaRecorder writes none), named by start time
        write(new File(dir, start + ".amr"), "#!AMR\nfirst");
        write(new File(dir, (start + 1500) + ".amr"), "#!AMR\nsecond");

        rec.findViewById(R.id.group_top_back).performClick();
        FlipRunner.popup().findViewById(R.id.tv_saveAsDraft).performClick();
        AppRunner.idle(100);

        // On save the segments are joined in name order. The first is kept whole, the second loses
        // its "#!AMR\n" header, and only 0.amr is left.
        assertEquals("#!AMR\nfirstsecond", new Scanner(new File(dir, "0.amr")).useDelimiter("\\Z").next());
        assertEquals(1, new File(dir).list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith(".amr");
            }
        }).length);
        JSONArray ops = new JSONArray(new Scanner(new File(dir, "data.json")).useDelimiter("\\Z").next());
        // Operation time is clock time while recording, so the stroke made after 00:01 has a time
        // between 1000 and the pause time.
        long strokeTime = ops.getJSONObject(2).getLong("time");
        assertTrue(strokeTime >= 1000 && strokeTime <= paused);
    }

    private static void write(File file, String text) throws Exception {
        // Writes the text as UTF-8 bytes and closes the stream.
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static File mkdirs(File file) {
        // Returns the same file, so it can be passed straight to FileOutputStream.
        file.getParentFile().mkdirs();
        return file;
    }

    private static void writeJpeg(OutputStream out, int color) throws Exception {
        // A 200x100 picture of one colour, compressed to JPEG at quality 90. The stream is closed
        // here, so callers must not write to it again.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }
}
