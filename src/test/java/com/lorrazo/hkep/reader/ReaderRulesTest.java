package com.lorrazo.hkep.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevia.view.HorizontalListView;
import com.galmevia.view.PDFThumbnailView;
import com.lorrarix.CacheHandler;
import com.lorrazo.hkep.AppRunner;
import com.lorrazo.hkep.MainActivity;
import com.lorrazo.hkep.PDFView;
import com.lorrazo.hkep.R;
import com.lorrazo.hkep.server.StandInServer;
import com.priledor.CustomSeekBar;
import com.util.AppUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules the reader's jobs rest on: page names against indices, the refer book of a page, print refusal, a broken PDF. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ReaderRulesTest {

    /**
     * One server per test: created in startServer and stopped in stopServer.
     */
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // The process state is reset before the server starts, the order ReaderSupport.openBook
        // asks for.
        AppRunner.freshProcess();
        server = StandInServer.start();
        // From here on, every request the app makes goes to this test's server.
        AppUtil.SERVER_BASE = server.baseUrl();
    }

    @After
    public void stopServer() {
        // The static base is cleared before the server stops, so it never names a stopped server.
        AppUtil.SERVER_BASE = null;
        server.stop();
    }

    /** MAT1A02's pages are printed 20, 21, 22: the reader names, finds and jumps by those names. */
    @Test
    public void pagesGoByTheirPrintedNames() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "MAT1A02");
        PDFView book = ReaderSupport.pdfView(reader);
        // search results carry the page name, and a tap opens that page
        reader.findViewById(R.id.group_search).performClick();
        // Lets the search panel open before its field is looked up.
        AppRunner.idle(500);
        EditText key = (EditText) book.findViewById(R.id.editview);
        key.setText("coins");
        // Firing IME_ACTION_SEARCH on the field submits the key, as the keyboard's search key
        // would.
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // near climbs from the field through its ancestors to the results list in the same panel.
        ListView results = (ListView) ReaderSupport.near(key, R.id.listview);
        // Polls up to 100 times at 100 ms, about ten seconds, for the first result row. The loop
        // can end with no rows, and then the next assertion fails.
        for (int i = 0; i < 100 && results.getChildCount() == 0; i++) AppRunner.idle(100);
        // A single hit, labelled by its printed name 21 rather than by its position.
        assertEquals(Arrays.asList("21"), ReaderSupport.rowTexts(results, R.id.textview_name));
        results.performItemClick(results.getChildAt(0), 0, 0);
        AppRunner.idle(500);
        // The names 20, 21 and 22 sit at indices 0, 1 and 2, so opening page 21 gives index 1.
        assertEquals(1, book.getCurrentPage());
        // Clicking the search group again closes the panel before the strip is opened.
        reader.findViewById(R.id.group_search).performClick();
        // the thumbnail strip labels pages by name and shows each page's picture (thumbnails/<name>.jpg)
        CustomSeekBar bar = (CustomSeekBar) book.findViewById(R.id.page_slider);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        // Window x of the thumb is the bar's window x plus its left padding plus the thumb
        // rectangle's centre x. No padding is added to y.
        float x = at[0] + bar.getPaddingLeft() + bar.getThumbRect().centerX();
        float y = at[1] + bar.getThumbRect().centerY();
        // A drag that starts and ends at the same point acts as a tap on the thumb, which opens
        // the thumbnail strip.
        ReaderSupport.drag(reader, x, y, x, y);
        AppRunner.idle(1000);
        HorizontalListView strip = ReaderSupport.findFirst(ReaderSupport.findFirst(book, PDFThumbnailView.class), HorizontalListView.class);
        // all also collects hidden views, in depth-first order, so indices 0 and 2 are the first
        // and third thumbnails' labels.
        List<View> labels = ReaderSupport.all(strip, TextView.class);
        assertEquals("20", ((TextView) labels.get(0)).getText().toString());
        assertEquals("22", ((TextView) labels.get(2)).getText().toString());
        // Every thumbnail image must hold a drawable, which shows each page's picture was loaded.
        for (View picture : ReaderSupport.all(strip, ImageView.class)) {
            assertNotNull(((ImageView) picture).getDrawable());
        }
        // A second tap on the thumb closes the strip.
        ReaderSupport.drag(reader, x, y, x, y);
        // the jump box takes a printed name; a position that is no page's name is refused
        reader.findViewById(R.id.group_bookmark).performClick();
        AppRunner.idle(300);
        EditText box = (EditText) book.findViewById(R.id.bookmark_editview);
        box.setText("22");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.idle(300);
        // The name 22 maps to index 2.
        assertEquals(2, book.getCurrentPage());
        // "2" is a position in the book but no page's name, so the jump is refused and the index
        // stays at 2.
        box.setText("2");
        box.onEditorAction(EditorInfo.IME_ACTION_GO);
        AppRunner.idle(300);
        assertEquals(2, book.getCurrentPage());
        // The refusal shows as a window carrying the tabhost_tree_outpage text.
        assertNotNull(ReaderSupport.windowWithText(reader, reader.getString(R.string.tabhost_tree_outpage)));
    }

    /** double.json names a refer book per page: page 4 of MAT1A01 refers to MAT1A02's page 21, not the workbook. */
    @Test
    public void theDoubleWindowOpensTheReferBookOfThePage() throws Exception {
        Activity shelf = AppRunner.login("teacher1", "teacher1pw");
        // Both possible refer books are downloaded before MAT1A01 is opened, so whichever one
        // double.json names is present.
        ReaderSupport.download(shelf, "MAT1AW1");
        ReaderSupport.download(shelf, "MAT1A02");
        ReaderSupport.download(shelf, "MAT1A01");
        MainActivity reader = (MainActivity) ReaderSupport.tapCell(shelf, "MAT1A01");
        PDFView book = ReaderSupport.pdfView(reader);
        // Three right-arrow clicks move from index 0 to index 3, the fourth page.
        for (int i = 0; i < 3; i++) book.findViewById(R.id.group_thumbnail_right).performClick();
        AppRunner.idle(300);
        reader.findViewById(R.id.group_double_window).performClick();
        // Waits up to 50 × 100 ms for the second pane to open.
        for (int i = 0; i < 50 && !reader.getIsDoubleWin(); i++) AppRunner.idle(100);
        assertTrue(reader.getIsDoubleWin());
        assertEquals("MAT1A02", reader.getCurrentReferEbookcode());
        // The refer pane is the second child of the parent that holds the main PDFView.
        PDFView refer = (PDFView) ((ViewGroup) book.getParent()).getChildAt(1);
        // In MAT1A02, page 21 is at index 1.
        assertEquals(1, refer.getCurrentPage());
    }

    /** A page whose config says allow_print 0 is not printed: the button is dimmed and a tap explains why. */
    @Test
    public void aPageThatMayNotBePrintedIsRefused() throws Exception {
        Activity reader = ReaderSupport.openBook("teacher1", "teacher1pw", "CHI1A01");
        // A fake print app is installed, so a missing chooser and a missing started activity show
        // a refusal and not a lack of apps.
        ReaderSupport.installPrintApp(reader, "com.example.printshop");
        PDFView book = ReaderSupport.pdfView(reader);
        // On index 0 printing is allowed and the button is enabled.
        assertTrue(reader.findViewById(R.id.group_printer).isEnabled());
        // Index 3 is the page whose config says allow_print 0.
        for (int i = 0; i < 3; i++) book.findViewById(R.id.group_thumbnail_right).performClick();
        AppRunner.idle(300);
        View printer = reader.findViewById(R.id.group_printer);
        assertFalse(printer.isEnabled());
        // performClick still calls the click listener of a disabled view, which is how the
        // explanation is reached.
        printer.performClick();
        AppRunner.idle(1000);
        assertNotNull(ReaderSupport.windowWithText(reader, reader.getString(R.string.pdf_print_currentpagenum)));
        // Neither the chooser window nor a started share activity may appear.
        assertNull(ReaderSupport.windowWithText(reader, "Select app to print"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A member whose rights say print 0 is refused on any page. */
    @Test
    public void aMemberWithoutThePrintRightIsRefused() throws Exception {
        // student2 lacks the print right, so the refusal comes on index 0, where the book itself
        // allows printing.
        Activity reader = ReaderSupport.openBook("student2", "student2pw", "CHI1A01");
        ReaderSupport.installPrintApp(reader, "com.example.printshop");
        reader.findViewById(R.id.group_printer).performClick();
        AppRunner.idle(1000);
        assertNotNull(ReaderSupport.windowWithText(reader, reader.getString(R.string.message_user_right_tag)));
        assertNull(ReaderSupport.windowWithText(reader, "Select app to print"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** A book whose PDF cannot be opened says so, and the reader closes when that is confirmed. */
    @Test
    public void aBrokenBookSaysSoAndCloses() throws Exception {
        Activity shelf = AppRunner.login("teacher1", "teacher1pw");
        // The book is only downloaded and not opened before its PDF is overwritten.
        ReaderSupport.download(shelf, "CHI1A01");
        File pdf = new File(CacheHandler.getInstance().getBookDirs(shelf, "CHI1A01"), "CHI1A01.hkepbk/Book.pdf");
        // Confirms the download produced a non-empty PDF before it is replaced.
        assertTrue(pdf.length() > 0);
        // The file is overwritten with a few bytes of plain text that the PDF code cannot open.
        FileOutputStream out = new FileOutputStream(pdf);
        out.write("not a PDF".getBytes("UTF-8"));
        out.close();
        Activity reader = ReaderSupport.tapCell(shelf, "CHI1A01");
        // The reader activity still starts, and it reports the failure itself.
        assertEquals(MainActivity.class, reader.getClass());
        View dialog = ReaderSupport.windowWithText(reader, reader.getString(R.string.mupdf_open_failed));
        assertNotNull(dialog);
        // Confirming the dialog is what makes the reader finish.
        dialog.findViewById(R.id.textview_confirm).performClick();
        // awaitFinish waits up to 2 s for the finish, then runs pause, stop and destroy.
        assertTrue(ReaderSupport.awaitFinish(reader, 2000));
    }
}
