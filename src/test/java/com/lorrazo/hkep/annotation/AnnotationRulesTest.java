/*
 * Exercises ToolboxDBUtil and its DAOs on the Robolectric app database. Each test writes strokes,
 * notes, whiteboards or text and then reads back the records-keeping rows that those writes
 * maintain per book and page. stroke, note and place build beans from a book code, page, location
 * and whiteboard id; in these tests location 0 means the page and 1 means a whiteboard. record and
 * pagesListed turn the records-keeping DAO's results into values that are easy to compare. Before
 * and After give each test a fresh ToolboxDBUtil, close the user database and clear the book that
 * open marks as opened.
 */
package com.lorrazo.hkep.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.artifex.mupdfdemo.MuPDFCore;
import com.lorrarix.SharedPreferencesHandler;
import com.lorrazo.hkep.db.DatabaseHelper;
import com.lorrazo.hkep.db.ToolboxDBUtil;
import com.lorrazo.hkep.db.bean.NoteBean;
import com.lorrazo.hkep.db.bean.PaintBean;
import com.lorrazo.hkep.db.bean.PointF;
import com.lorrazo.hkep.db.bean.RecordsKeepingBean;
import com.lorrazo.hkep.db.bean.ToolboxBaseBean;
import com.lorrazo.hkep.db.bean.WhiteboardBean;
import com.lorrazo.hkep.db.bean.WhiteboardTextBean;
import com.lorrazo.hkep.db.bean.toBean.EBookBean;
import com.model.DataLoader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules the annotation store rests on: records-keeping flags, location keys, the wipe on restore. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationRulesTest {

    private Context context;
    private ToolboxDBUtil db;

    @Before
    public void openStore() {
        context = RuntimeEnvironment.getApplication();
        db = new ToolboxDBUtil(context);
    }

    /**
     * DataLoader is a shared instance, so the book set by open would otherwise remain opened for
     * the next test.
     */
    @After
    public void closeStore() {
        DatabaseHelper.closeUserDb();
        DataLoader.getInstance().openedEbookBean = null;
    }

    /**
     * Traced: a stroke on page 2 makes row (B1, 2) with paintEmpty 0 and noteEmpty 1. Two notes on
     * page 4 set noteEmpty 0 there. Deleting one note keeps it at 0 because a note remains, and
     * deleting the second sets it to 1.
     */
    @Test
    public void eachKindSetsItsOwnFlagAndTheLastDeleteClearsIt() {
        db.getPaintDao().insert(stroke("B1", 2, 0, ""));
        NoteBean first = note("B1", 4);
        NoteBean second = note("B1", 4);
        db.getNoteDao().insert(first, 1f);
        db.getNoteDao().insert(second, 1f);
        // The flags use 0 for a kind that has content and 1 for an empty one.
        assertEquals(0, record("B1", 2).paintEmpty);
        assertEquals(1, record("B1", 2).noteEmpty);
        assertEquals(0, record("B1", 4).noteEmpty);

        db.getNoteDao().delete(first);
        assertEquals(0, record("B1", 4).noteEmpty);
        db.getNoteDao().delete(second);
        assertEquals(1, record("B1", 4).noteEmpty);
        // Page 4 is no longer listed because none of its flags shows content.
        assertEquals(pages(2), pagesListed("B1"));

        // clearing the page sets the flag back and marks the row changed
        db.getPaintDao().delete("B1", 2, 0, "");
        assertEquals(1, record("B1", 2).paintEmpty);
        assertEquals(1, record("B1", 2).change);
        assertEquals(pages(), pagesListed("B1"));
    }

    @Test
    public void eraserStrokesAndWhiteboardTextKeepTheHistoryAsItIsButMarkTheBookChanged() {
        // The flag is reset first so the assertion below proves that the eraser insert set it.
        SharedPreferencesHandler.setUserInfoIsChange(context, "B1", false);
        PaintBean eraser = stroke("B1", 3, 0, "");
        eraser.isEraser = true;
        db.getPaintDao().insert(eraser);
        assertTrue(SharedPreferencesHandler.getUserInfoIsChange(context, "B1"));
        // No row exists for page 3: an eraser stroke creates no records-keeping entry.
        assertEquals(null, record("B1", 3));

        WhiteboardTextBean text = new WhiteboardTextBean();
        text.ebookcode = "B1";
        text.page = 5;
        text.location = 1;
        text.whitebID = "W1";
        db.getWhiteboardTextDao().insert(text, 1f);
        // the text box's whiteboard carries the flag; the text itself sets none
        assertEquals(1, record("B1", 5).whiteboardTextEmpty);
        assertEquals(pages(), pagesListed("B1"));

        // a stroke on a whiteboard counts as a drawing on the whiteboard's page
        db.getPaintDao().insert(stroke("B1", 5, 1, "W1"));
        // A location-1 stroke on whiteboard W1 of page 5 is enough to list page 5.
        assertEquals(pages(5), pagesListed("B1"));
    }

    /**
     * After updateUnChanged, page 1 keeps its row with change 0. The row for page 2, whose only
     * note was deleted, is gone.
     */
    @Test
    public void uploadResetsChangeAndDropsEmptyRows() {
        db.getPaintDao().insert(stroke("B1", 1, 0, ""));
        NoteBean note = note("B1", 2);
        db.getNoteDao().insert(note, 1f);
        db.getNoteDao().delete(note);
        db.getRecordsKeepingDao().updateUnChanged();
        List<RecordsKeepingBean> rows = db.getRecordsKeepingDao().selectAll();
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).page);
        assertEquals(0, rows.get(0).change);
    }

    @Test
    public void pagesAreKeyedByPageAndWhiteboardsByTheirId() {
        // Three strokes on page 1: one on the page itself and one each on whiteboards W1 and W2.
        db.getPaintDao().insert(stroke("B1", 1, 0, ""));
        db.getPaintDao().insert(stroke("B1", 1, 1, "W1"));
        db.getPaintDao().insert(stroke("B1", 1, 1, "W2"));
        // A non-empty whiteboard id selects that board's stroke even with location 0, so the page
        // stroke, which has an empty id, is not counted.
        assertEquals(1, db.getPaintDao().selectAllByBPL("B1", 1, 0, "W1").size());
        // a whiteboard's strokes are found by its id whatever page is asked for
        assertEquals(1, db.getPaintDao().selectAllByBPL("B1", 9, 1, "W2").size());
        // Book B2 has no strokes, so the lookup is also keyed by book code.
        assertEquals(0, db.getPaintDao().selectAllByBPL("B2", 1, 0, "").size());

        // clearing the page leaves the whiteboards' strokes
        db.getPaintDao().delete("B1", 1, 0, "");
        assertEquals(0, db.getPaintDao().selectAllByBPL("B1", 1, 0, "").size());
        assertEquals(1, db.getPaintDao().selectAllByBPL("B1", 1, 1, "W1").size());
        // All three points that stroke() adds survive the round trip through the store.
        assertEquals(3, db.getPaintDao().selectAllByBPL("B1", 1, 1, "W1").get(0).points.size());
    }

    @Test
    public void restoreReplacesTheOpenBookOnlyFromTheFilesOfItsPagesAndWhiteboards() throws Exception {
        MuPDFCore core = core();
        open("B1");
        db.getPaintDao().insert(stroke("B1", 1, 0, ""));
        db.getNoteDao().insert(note("B1", 2), 1f);
        WhiteboardBean board = new WhiteboardBean();
        board.ebookcode = "B1";
        board.page = 3;
        board.whitebID = "W1";
        db.getWhiteboardDao().insert(board, 1f);
        db.getPaintDao().insert(stroke("B1", 3, 1, "W1"));
        db.getPaintDao().insert(stroke("B2", 1, 0, ""));
        db.createUpdateFile("B1", core);
        // Traced from the assertions: page N strokes go to N.sdat, notes to N.ndat and whiteboards
        // to N.wdat, while a whiteboard's strokes go to 0/<id>.sdat.
        File ns = core.getPDFCacheHandler().getNSFolder();
        assertTrue(new File(ns, "1.sdat").exists());
        assertTrue(new File(ns, "2.ndat").exists());
        assertTrue(new File(ns, "3.wdat").exists());
        assertTrue(new File(ns, "0/W1.sdat").exists());

        // after the backup: one more note, and the first stroke gone
        db.getNoteDao().insert(note("B1", 7), 1f);
        db.getPaintDao().delete("B1", 1, 0, "");
        // restoreData depends on open("B1") above, which marks B1 as the opened book in
        // DataLoader.
        db.restoreData(core);

        // The deleted page-1 stroke is back, and the page-7 note is dropped because it was never
        // in the backup.
        assertEquals(1, db.getPaintDao().selectAllByBPL("B1", 1, 0, "").size());
        assertEquals(0, db.getNoteDao().selectAllByBPL("B1", 7, 0, "").size());
        assertEquals(1, db.getNoteDao().selectAllByBPL("B1", 2, 0, "").size());
        List<PaintBean> boardStrokes = db.getPaintDao().selectAllByBPL("B1", 3, 1, "W1");
        assertEquals(1, boardStrokes.size());
        // The whiteboard stroke comes back with its page 3, not the 0 of its file folder.
        assertEquals(3, boardStrokes.get(0).page);
        assertEquals(1, db.getWhiteboardDao().selectAllByBPL("B1", 3, 0, "").size());
        assertEquals(pages(1, 2, 3), pagesListed("B1"));
        // the other book is left as it was
        assertEquals(1, db.getPaintDao().selectAllByBPL("B2", 1, 0, "").size());
        assertEquals(pages(1), pagesListed("B2"));
    }

    /**
     * Builds a one-page PDF with PDFBox, opens it in MuPDFCore and sets the cache path, so
     * getNSFolder has a folder for the backup files.
     */
    private MuPDFCore core() throws Exception {
        File pdf = new File(context.getCacheDir(), "Book.pdf");
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        doc.save(pdf);
        doc.close();
        MuPDFCore core = new MuPDFCore(context, pdf.getPath(), null);
        core.getPDFCacheHandler().setPath("HKEPEbook/user/Teacher1/B1.hkepbk");
        return core;
    }

    private static void open(String ebookcode) {
        EBookBean book = new EBookBean();
        book.ebookcode = ebookcode;
        DataLoader.getInstance().openedEbookBean = book;
    }

    /**
     * Every stroke has the same three points, opaque red ARGB colour and size 4, so only the
     * placement arguments differ between strokes.
     */
    private static PaintBean stroke(String ebookcode, int page, int location, String whitebID) {
        PaintBean p = new PaintBean();
        place(p, ebookcode, page, location, whitebID);
        ArrayList<PointF> points = new ArrayList<PointF>();
        points.add(new PointF(10, 10));
        points.add(new PointF(20, 15));
        points.add(new PointF(30, 20));
        p.setPoints(points);
        p.color = 0xffff0000;
        p.size = 4;
        return p;
    }

    private static NoteBean note(String ebookcode, int page) {
        NoteBean n = new NoteBean();
        place(n, ebookcode, page, 0, "");
        n.content = "note on " + page;
        return n;
    }

    private static void place(ToolboxBaseBean bean, String ebookcode, int page, int location, String whitebID) {
        bean.ebookcode = ebookcode;
        bean.page = page;
        bean.location = location;
        bean.whitebID = whitebID;
    }

    /**
     * Scans every row for a matching book and page, and returns null when that pair has no row.
     */
    private RecordsKeepingBean record(String ebookcode, int page) {
        for (RecordsKeepingBean r : db.getRecordsKeepingDao().selectAll()) {
            if (r.ebookcode.equals(ebookcode) && r.page == page) return r;
        }
        return null;
    }

    /**
     * Keeps the order in which selectNotEmptyByBook returns the pages, since the tests compare
     * whole lists.
     */
    private List<Integer> pagesListed(String ebookcode) {
        List<Integer> pages = new ArrayList<Integer>();
        for (RecordsKeepingBean r : db.getRecordsKeepingDao().selectNotEmptyByBook(ebookcode)) {
            pages.add(r.page);
        }
        return pages;
    }

    /**
     * Called with no arguments, it gives an empty list for books with no listed pages.
     */
    private static List<Integer> pages(int... pages) {
        List<Integer> list = new ArrayList<Integer>();
        for (int p : pages) list.add(p);
        return list;
    }
}
