/*
 * Drives the recorder's Dropbox flow from start to finish. A folder under the app's external files
 * directory is filled with a picture, a text file and a two-page PDF, and DropboxAPI.LOCAL_ROOT is
 * pointed at it. The test then signs in, browses folders through rows(), imports the picture and
 * the PDF, imports the PDF again from its page cache, and unlinks. startServer and stopServer set
 * and clear the static AppUtil.SERVER_BASE and LOCAL_ROOT and reset FlipRunner around each test,
 * so these globals don't carry into the next one.
 */
package com.lorrazo.hkep.filpclassroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AuthActivity;
import com.lorrarix.CacheHandler;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.server.StandInServer;
import com.priledor.TabBarView;
import com.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The qualifiers give a 1280x800 dp landscape screen, so resources for that configuration are the
 * ones inflated.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class FlipDropboxTest {
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        AppRunner.freshProcess();
        server = StandInServer.start();
        // Requests go to this server's URL for the whole test; stopServer sets the static back to
        // null.
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        AppUtil.SERVER_BASE = null;
        server.stop();
        // The test sets this root itself, so it is cleared here rather than left pointing at this
        // run's folder.
        DropboxAPI.LOCAL_ROOT = null;
        FlipRunner.reset();
    }

    /** The rows of a Dropbox list, by name (the list's first row is its pull-to-refresh header). */
    private static String rows(ListView list) {
        StringBuilder names = new StringBuilder();
        // The index starts at 1 to skip the header. getView with a null convertView inflates a
        // fresh row for each item, and the row's tv_dropbox text is appended with a space. With
        // header, Lessons and Photos the result is "Lessons Photos"; a list holding only its
        // header gives "".
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.append(((TextView) row.findViewById(R.id.tv_dropbox)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void picksAPictureAndAPdfFromDropboxThenUnlinks() throws Exception {
        FlipRunner.openFirstBook("teacher1", "teacher1pw");
        FlipClassroomRecordVideoActivity rec = FlipRunner.newRecording(FlipRunner.home());
        // This is the first page view in the window; its image count later shows whether the
        // picture reached the recorder.
        RecordVideoPageView page = FlipRunner.find(rec.getWindow().getDecorView(), RecordVideoPageView.class).get(0);
        // the account's files: the stand-in serves its local folder
        File root = new File(rec.getExternalFilesDir(null), "Dropbox");
        new File(root, "Photos").mkdirs();
        new File(root, "Lessons").mkdirs();
        Bitmap cat = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        cat.eraseColor(Color.GREEN);
        // A 120x80 solid green JPEG at quality 90 gives the Photos folder a real image to import.
        cat.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(new File(root, "Photos/cat.jpg")));
        // An empty text file beside the picture; the Photos listing below shows only cat.jpg, so
        // this file is left out.
        new FileOutputStream(new File(root, "Photos/notes.txt")).close();
        PDDocument pdf = new PDDocument();
        pdf.addPage(new PDPage());
        pdf.addPage(new PDPage());
        // Two pages, which with the recorder's starting page make the three pages checked after
        // the import.
        pdf.save(new File(root, "Lessons/rain.pdf"));
        pdf.close();
        // Set only after the files exist, since the listing is read from this path.
        DropboxAPI.LOCAL_ROOT = root.getAbsolutePath();

        // photos → Dropbox → log in
        rec.findViewById(R.id.group_top_photo).performClick();
        View photos = FlipRunner.popup();
        ((TabBarView) photos.findViewById(R.id.tabview_photos)).getItem(2).performClick();
        photos.findViewById(R.id.tv_access).performClick();
        // Tapping access opens the sign-in screen; follow returns it, and going back to the
        // recorder is what fills the list.
        Activity auth = AppRunner.follow(rec, 300);
        assertEquals(AuthActivity.class, auth.getClass());
        FlipRunner.back(auth, rec);
        ListView list = (ListView) photos.findViewById(R.id.lv_dropbox_1);
        assertEquals("Lessons Photos", rows(list));

        // a folder, then its picture, downloaded into the recorder
        list.performItemClick(null, 2, 2);
        // Position 0 is the pull-to-refresh header and position 1 is Lessons, so the click at 2
        // opened Photos.
        FlipRunner.settle();
        assertEquals("cat.jpg", rows(list));
        // Position 1 is now cat.jpg; confirming the dialog starts the download, and settle lets it
        // finish.
        list.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm).performClick();
        FlipRunner.settle();
        assertEquals(1, page.getImageCount());

        // the PDF popup lists folders and PDFs; a PDF's pages become pages of the lesson
        rec.findViewById(R.id.group_top_pdf).performClick();
        View pdfs = FlipRunner.popup();
        FlipRunner.settle();
        ListView pdfList = (ListView) pdfs.findViewById(R.id.lv_dropbox_pdf);
        // The PDF popup starts from the root, listing both folders again.
        assertEquals("Lessons Photos", rows(pdfList));
        pdfList.performItemClick(null, 1, 1);
        FlipRunner.settle();
        assertEquals("rain.pdf", rows(pdfList));
        pdfList.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm).performClick();
        // the pages are drawn one by one in the background
        for (int i = 0; i < 50 && rec.mRecordVideoPageViewGroup.getPageViewListSize() < 3; i++) {
            // Polls at most 50 rounds of idle(200), leaving as soon as three pages exist.
            AppRunner.idle(200);
        }
        assertEquals(3, rec.mRecordVideoPageViewGroup.getPageViewListSize());

        // picked again, its page images come from the cache, in page order: here eleven of them,
        // each a little wider than the one before
        File cache = CacheHandler.getInstance().getDropboxPdfDirs(rec).listFiles(File::isDirectory)[0];
        // Writes 0.jpg through 10.jpg into the first cache subdirectory, 50 px high and 100, 110 …
        // 200 px wide; for example, i = 3 gives 130 px.
        for (int i = 0; i <= 10; i++) {
            Bitmap img = Bitmap.createBitmap(100 + 10 * i, 50, Bitmap.Config.ARGB_8888);
            img.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(new File(cache, i + ".jpg")));
        }
        rec.findViewById(R.id.group_top_pdf).performClick();
        pdfs = FlipRunner.popup();
        FlipRunner.settle();
        pdfList = (ListView) pdfs.findViewById(R.id.lv_dropbox_pdf);
        // The reopened popup lists rain.pdf straight away, so it stays in the Lessons folder it
        // was left in.
        assertEquals("rain.pdf", rows(pdfList));
        pdfList.performItemClick(null, 1, 1);
        for (int i = 0; i < 200 && rec.mRecordVideoPageViewGroup.getPageViewListSize() < 14; i++) {
            AppRunner.idle(200);
        }
        // 14 is the three pages from before plus one page per cached image (11).
        assertEquals(14, rec.mRecordVideoPageViewGroup.getPageViewListSize());
        JSONArray ops = rec.mRecordVideoPageViewGroup.getDataList();
        int last = 0;
        // Only records whose operation is 3 raise n, because && skips the increment otherwise. The
        // first three such records are passed over, and each later one must be strictly wider than
        // the last. That holds only if the cached images were read in index order. last starts at
        // 0, so the first checked width only has to be positive.
        for (int i = 0, n = 0; i < ops.length(); i++) {
            if (ops.getJSONObject(i).optInt("operation") == 3 && ++n > 3) {
                int w = ops.getJSONObject(i).getJSONObject("data").getInt("w");
                assertTrue(w + " after " + last, w > last);
                last = w;
            }
        }

        // unlink
        pdfs.findViewById(R.id.tv_titleBar_unLink).performClick();
        // Gives the unlink time to take effect before the hint and the session are checked.
        AppRunner.idle(100);
        assertEquals(View.VISIBLE, pdfs.findViewById(R.id.ll_hint_pdf).getVisibility());
        // A null session means no account stays linked after the unlink.
        assertTrue(DropBoxManger.getInstance().session == null);
    }
}
